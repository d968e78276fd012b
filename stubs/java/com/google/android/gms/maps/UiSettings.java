/*
 * Stand-in for Google Maps' UiSettings (part of a map renderer that can't run here).
 */
package com.google.android.gms.maps;

/**
 * Map controls; the stand-in map draws its my-location button only when this allows it.
 */
public final class UiSettings {

    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.invalidate();
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
