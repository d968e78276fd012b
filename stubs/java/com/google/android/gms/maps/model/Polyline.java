/*
 * Stand-in for Google Maps' Polyline (part of a map renderer that can't run here): a line on the
 * stand-in map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polyline placed by GoogleMap.addPolyline.
 */
public final class Polyline {

    private final List<LatLng> points;

    /** Made by the stand-in GoogleMap.addPolyline from the options it was given. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
    }

    /** The line's points. */
    public List<LatLng> getPoints() {
        return points;
    }
}
