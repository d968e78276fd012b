/*
 * Stand-in for the app's REST backend (a server that can't be had here): Google Directions
 * answers, a straight route between origin and destination in the Directions JSON shape.
 */
package com.dalteria.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Builds routes[].legs[] with their distance and duration values and steps[] with an encoded
 * polyline, the fields the app's Directions JSON parser reads. The travel time uses a fixed speed
 * per mode.
 */
final class Directions {

    private Directions() {
    }

    /** origin and destination as "lat,lng"; mode walking, bicycling, transit or driving. */
    static Reply route(String origin, String destination, String mode) {
        double[] from = latLng(origin);
        double[] to = latLng(destination);
        if (from == null || to == null) {
            return Reply.raw(200, Json.obj("routes", new JsonArray(), "status", "INVALID_REQUEST"));
        }
        double kmh = "walking".equals(mode) ? 5 : "bicycling".equals(mode) ? 15 : "transit".equals(mode) ? 20 : 40;
        // The distance is a straight great-circle line, whereas the Directions API measures along
        // roads.
        int meters = (int) Math.round(Json.distanceMeters(from[0], from[1], to[0], to[1]));
        // A few intermediate points so the drawn line has more than two vertices.
        int parts = 4;
        StringBuilder points = new StringBuilder();
        long[] last = {0, 0};
        for (int i = 0; i <= parts; i++) {
            double f = i / (double) parts;
            encode(from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f, last, points);
        }
        JsonArray steps = new JsonArray();
        steps.add(Json.obj("polyline", Json.obj("points", points.toString())));
        JsonArray legs = new JsonArray();
        legs.add(Json.obj("distance", Json.obj("value", meters),
                "duration", Json.obj("value", Math.round(meters / (kmh / 3.6))), "steps", steps));
        JsonArray routes = new JsonArray();
        routes.add(Json.obj("legs", legs));
        return Reply.raw(200, Json.obj("routes", routes, "status", "OK"));
    }

    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline algorithm, one point at a time (last holds the previous point). */
    private static void encode(double lat, double lng, long[] last, StringBuilder out) {
        long la = Math.round(lat * 1e5);
        long ln = Math.round(lng * 1e5);
        encodeValue(la - last[0], out);
        encodeValue(ln - last[1], out);
        last[0] = la;
        last[1] = ln;
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
