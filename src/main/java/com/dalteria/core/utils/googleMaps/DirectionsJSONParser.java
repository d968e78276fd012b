package com.dalteria.core.utils.googleMaps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Google Directions JSON response: for every route, the points of all its legs' steps
 * in order, decoded from the steps' encoded polylines.
 */
public class DirectionsJSONParser {

    /**
     * Key of the distance (text, e.g. "1.2 km") in the first point of a route, when the route
     * has a distance.
     */
    public static final String DISTANCE = "distance";
    /**
     * Key of the duration (text, e.g. "15 mins") in the first point of a route, when the route
     * has a duration.
     */
    public static final String DURATION = "duration";

    /**
     * Returns one list per route; each point is a map with "lat" and "lng" as decimal strings.
     * The first point of a route also carries the route's total distance and duration texts
     * (summed over its legs' values) under DISTANCE and DURATION. A response without routes
     * gives an empty list.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();

        // Null when "routes" is missing or is not an array, so the result is an empty list.
        JSONArray jRoutes = jObject.optJSONArray("routes");
        if (jRoutes == null) {
            return routes;
        }

        for (int i = 0; i < jRoutes.length(); i++) {
            // A route without legs still adds an empty path, so list index i always matches route
            // index i.
            JSONArray jLegs = jRoutes.getJSONObject(i).optJSONArray("legs");
            List<HashMap<String, String>> path = new ArrayList<>();
            long distanceMeters = 0;
            long durationSeconds = 0;
            boolean hasDistance = false;
            boolean hasDuration = false;

            if (jLegs != null) {
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONObject leg = jLegs.getJSONObject(j);
                    JSONObject distance = leg.optJSONObject("distance");
                    if (distance != null) {
                        // A missing "value" adds 0 but still marks the total as present. For legs
                        // of 800 and 700 m the total is 1500, shown as "1.5 km".
                        distanceMeters += distance.optLong("value");
                        hasDistance = true;
                    }
                    JSONObject duration = leg.optJSONObject("duration");
                    if (duration != null) {
                        durationSeconds += duration.optLong("value");
                        hasDuration = true;
                    }

                    JSONArray jSteps = leg.optJSONArray("steps");
                    // A leg without steps still counts toward the distance and duration totals.
                    if (jSteps == null) {
                        continue;
                    }
                    for (int k = 0; k < jSteps.length(); k++) {
                        JSONObject polyline = jSteps.getJSONObject(k).optJSONObject("polyline");
                        if (polyline == null) {
                            continue;
                        }
                        // Throws JSONException when a polyline has no "points" string.
                        for (double[] point : decodePoly(polyline.getString("points"))) {
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(point[0]));
                            hm.put("lng", Double.toString(point[1]));
                            path.add(hm);
                        }
                    }
                }
            }

            // Totals ride on the first point, so a route that decodes to no points loses them.
            if (!path.isEmpty()) {
                if (hasDistance) {
                    path.get(0).put(DISTANCE, formatDistance(distanceMeters));
                }
                if (hasDuration) {
                    path.get(0).put(DURATION, formatDuration(durationSeconds));
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Decodes a Google encoded polyline into (lat, lng) pairs: each coordinate is a zig-zag
     * encoded delta from the previous one, in 1e-5 degrees, written as 5-bit chunks plus 63.
     */
    static List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each character is a 5-bit chunk plus 63; bit 0x20 means another chunk follows.
                // The loop also stops at the end of the string, so truncated input ends without an
                // exception.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            // The low bit carries the sign. For example, result 4 gives +2 and result 3 gives ~1 =
            // -2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            // A trailing latitude with no longitude is dropped.
            if (index >= len) {
                break;
            }
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Stored in 1e-5 degrees: 3850000 becomes 38.5.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }

    /**
     * 950 gives "950 m" and 1500 gives "1.5 km". Locale.US keeps the decimal point whatever the
     * device locale.
     */
    private static String formatDistance(long meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(java.util.Locale.US, "%.1f km", meters / 1000.0);
    }

    private static String formatDuration(long seconds) {
        // Rounded to whole minutes, at least 1. So 20 s gives "1 mins" and 5400 s gives "1 h 30
        // mins".
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + " mins";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " mins";
    }
}
