/*
 * Stand-in for Google Maps' OnMapReadyCallback (part of a map renderer that can't run here).
 */
package com.google.android.gms.maps;

/**
 * Receives the map once MapView.getMapAsync has it ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
