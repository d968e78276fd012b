/*
 * Stand-in for Google Maps' CameraUpdateFactory (part of a map renderer that can't run here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves for GoogleMap.moveCamera and animateCamera.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.TARGET, latLng, 0f, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraUpdate.TARGET | CameraUpdate.ZOOM, latLng, zoom, null, 0, 0, 0);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraUpdate.ZOOM, null, zoom, null, 0, 0, 0);
    }

    /**
     * Fits the bounds in the map with the padding (pixels) on each side. The map must have been
     * laid out when the move is applied, or it throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.BOUNDS, null, 0f, bounds, 0, 0, padding);
    }

    /** Fits the bounds in a width x height pixel area with the padding, whatever the map's size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        return new CameraUpdate(CameraUpdate.BOUNDS, null, 0f, bounds, width, height, padding);
    }
}
