/*
 * Stand-in for the app's REST backend (a server that can't be had here): small JSON helpers for
 * BackendState and BackendServer, on top of Gson's tree model.
 */
package com.dalteria.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Lenient readers for request bodies and data entries: keys are matched ignoring case, so a body
 * may say "Username" or "username", and numbers may arrive as text.
 */
final class Json {

    private Json() {
    }

    /** The value of the first key present (case-insensitive), or null. */
    static JsonElement get(JsonObject o, String... keys) {
        if (o == null) {
            return null;
        }
        for (String key : keys) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key) && !e.getValue().isJsonNull()) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    static String str(JsonObject o, String... keys) {
        JsonElement e = get(o, keys);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Integer integer(JsonObject o, String... keys) {
        String s = str(o, keys);
        try {
            return s == null ? null : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Double dbl(JsonObject o, String... keys) {
        String s = str(o, keys);
        try {
            return s == null ? null : Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        String s = str(o, key);
        return s == null ? fallback : Boolean.parseBoolean(s.trim());
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean arrayHas(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.isJsonPrimitive() && e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add((String) keyValues[i], element(keyValues[i + 1]));
        }
        return o;
    }

    static JsonElement element(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** Great-circle distance in metres. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
