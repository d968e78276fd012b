/*
 * Stand-in for Play services' Geofence (geofencing needs a device with Google Play services): a
 * circular region to watch, and its builder.
 */
package com.google.android.gms.location;

/**
 * A watched region, known by its request id.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * Builds a circular geofence; request id, region, expiration and transition types are all
     * required.
     */
    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = Long.MIN_VALUE;
        private boolean hasRegion;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.hasRegion = true;
            return this;
        }

        /** Milliseconds until the geofence is dropped, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unlike the library's builder, this stub has no setLoiteringDelay, and build() lets a
         * DWELL transition type through without a loitering delay, which the library rejects with
         * an IllegalArgumentException.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!hasRegion) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (expirationDuration == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("invalid radius: " + radius);
            }
            if (latitude > 90.0 || latitude < -90.0) {
                throw new IllegalArgumentException("invalid latitude: " + latitude);
            }
            if (longitude > 180.0 || longitude < -180.0) {
                throw new IllegalArgumentException("invalid longitude: " + longitude);
            }
            long expiresAt = expirationDuration == NEVER_EXPIRE ? NEVER_EXPIRE
                    : System.currentTimeMillis() + expirationDuration;
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expiresAt);
        }
    }
}
