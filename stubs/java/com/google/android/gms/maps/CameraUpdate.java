/*
 * Stand-in for Google Maps' CameraUpdate (part of a map renderer that can't run here): a camera
 * move for the stand-in map, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: a new target, a new zoom, both, or a rectangle to fit.
 */
public final class CameraUpdate {

    static final int TARGET = 1;
    static final int ZOOM = 2;
    static final int BOUNDS = 4;

    final int kind;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    /** The size to fit the bounds in, or 0 to use the map's own size. */
    final int width;
    final int height;
    final int padding;

    CameraUpdate(int kind, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
