/*
 * Part of the stand-in for Play services geofencing (it needs a device with Google Play
 * services): the geofence Geofence.Builder makes.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * A circle around a point, with its transition types and its expiry time (or NEVER_EXPIRE).
 */
final class CircularGeofence implements Geofence {

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    final long expiresAt;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expiresAt) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expiresAt = expiresAt;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean expired(long now) {
        return expiresAt != NEVER_EXPIRE && now >= expiresAt;
    }

    @Override
    public String toString() {
        return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " " + latitude + ", "
                + longitude + " " + Math.round(radius) + "m]";
    }
}
