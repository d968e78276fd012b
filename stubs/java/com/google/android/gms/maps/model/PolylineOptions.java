/*
 * Stand-in for Google Maps' PolylineOptions (part of a map renderer that can't run here): the
 * description of a line to draw.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, width (pixels, default 10) and color (default black) of a polyline.
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10.0f;
    private int color = Color.BLACK;

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    List<LatLng> getPoints() {
        return points;
    }

    float getWidth() {
        return width;
    }

    int getColor() {
        return color;
    }
}
