/*
 * Stand-in for Google Maps' BitmapDescriptor (part of a map renderer that can't run here): the
 * image of a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image (the tests read the pins). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
