/*
 * Stand-in for Google Maps' CameraUpdate (part of a map renderer that can't run here): a camera
 * move for the stand-in map, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target (or null), a new zoom (or NaN), or both.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
