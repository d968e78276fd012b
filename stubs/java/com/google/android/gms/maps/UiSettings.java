/*
 * Stand-in for Google Maps' UiSettings (part of a map renderer that can't run here): the stand-in
 * map draws no controls.
 */
package com.google.android.gms.maps;

/**
 * Map controls.
 */
public final class UiSettings {

    /**
     * Ignored here, unlike in Maps.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
