/*
 * Stand-in for Google Maps' PolylineOptions (part of a map renderer that can't run here): the
 * description of a line to draw.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points of a polyline; the stand-in map draws no line, so width and color are not kept.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    /**
     * Package-private here, but public in Maps.
     */
    List<LatLng> getPoints() {
        return points;
    }
}
