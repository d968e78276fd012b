/*
 * Stand-in for Google Maps' Marker (part of a map renderer that can't run here): a marker on the
 * stand-in map. Like the real one it is compared by identity, so it works as a HashMap key.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed by GoogleMap.addMarker.
 */
public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;

    /** Made by the stand-in GoogleMap.addMarker from the options it was given. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Where the marker stands. */
    public LatLng getPosition() {
        return position;
    }

    /** The marker's image, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
