/*
 * Stand-in for Google Maps' MarkerOptions (part of a map renderer that can't run here): the
 * description of a marker to add.
 */
package com.google.android.gms.maps.model;

/**
 * Position, icon, title and snippet of a marker; the setters return this for chaining.
 */
public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * These getters are package-private here, but public in Maps' MarkerOptions.
     */
    LatLng getPosition() {
        return position;
    }

    BitmapDescriptor getIcon() {
        return icon;
    }

    String getTitle() {
        return title;
    }

    String getSnippet() {
        return snippet;
    }
}
