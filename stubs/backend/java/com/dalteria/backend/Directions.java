/*
 * Stand-in for the app's REST backend (a server that can't be had here): Google Directions
 * answers, a straight route between origin and destination in the Directions JSON shape.
 */
package com.dalteria.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Builds routes[].legs[].steps[] with encoded polylines, distance and duration (text and value),
 * the fields a Directions JSON parser reads. The travel time uses a fixed speed per mode.
 */
final class Directions {

    private Directions() {
    }

    /** origin and destination as "lat,lng"; mode walking, bicycling, transit or driving. */
    static Reply route(String origin, String destination, String mode) {
        double[] from = latLng(origin);
        double[] to = latLng(destination);
        if (from == null || to == null) {
            return Reply.raw(200, Json.obj("routes", new JsonArray(), "status", "INVALID_REQUEST",
                    "error_message", "origin and destination must be \"lat,lng\""));
        }
        String travelMode = mode == null ? "driving" : mode.toLowerCase(Locale.ROOT);
        double kmh = travelMode.equals("walking") ? 5 : travelMode.equals("bicycling") ? 15
                : travelMode.equals("transit") ? 20 : 40;
        int meters = (int) Math.round(Json.distanceMeters(from[0], from[1], to[0], to[1]));
        int seconds = (int) Math.round(meters / (kmh / 3.6));
        // A few intermediate points so the drawn line has more than two vertices.
        int parts = 4;
        StringBuilder points = new StringBuilder();
        long[] last = {0, 0};
        for (int i = 0; i <= parts; i++) {
            double f = i / (double) parts;
            encode(from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f, last, points);
        }
        JsonObject distance = Json.obj("text", distanceText(meters), "value", meters);
        JsonObject duration = Json.obj("text", durationText(seconds), "value", seconds);
        JsonObject start = Json.obj("lat", from[0], "lng", from[1]);
        JsonObject end = Json.obj("lat", to[0], "lng", to[1]);

        JsonObject step = Json.obj("distance", distance, "duration", duration, "start_location", start,
                "end_location", end, "polyline", Json.obj("points", points.toString()),
                "html_instructions", "Head to <b>destination</b>", "travel_mode", travelMode.toUpperCase(Locale.ROOT));
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject leg = Json.obj("distance", distance, "duration", duration, "start_location", start,
                "end_location", end, "start_address", origin, "end_address", destination, "steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject bounds = Json.obj(
                "northeast", Json.obj("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", Json.obj("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        JsonObject route = Json.obj("summary", "Straight line", "legs", legs, "bounds", bounds,
                "overview_polyline", Json.obj("points", points.toString()), "warnings", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        return Reply.raw(200, Json.obj("geocoded_waypoints", new JsonArray(), "routes", routes, "status", "OK"));
    }

    private static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String distanceText(int meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return meters < 100000 ? String.format(Locale.US, "%.1f km", meters / 1000.0)
                : String.format(Locale.US, "%,d km", Math.round(meters / 1000.0));
    }

    static String durationText(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        int hours = minutes / 60;
        return hours + (hours == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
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
