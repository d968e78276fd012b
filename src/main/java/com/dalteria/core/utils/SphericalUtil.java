package com.dalteria.core.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Great-circle geometry on a spherical Earth.
 */
public class SphericalUtil {

    /**
     * Mean Earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * The point reached by moving the given distance (metres) from a point along the given
     * heading (degrees clockwise from north).
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        // Arc angle in radians: 1000 m gives 1000 / 6371009 ≈ 0.000157.
        double angularDistance = distance / EARTH_RADIUS;
        double headingRad = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double cosDistance = Math.cos(angularDistance);
        double sinDistance = Math.sin(angularDistance);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        // Sine of the destination latitude, from the spherical law of cosines.
        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(headingRad);
        // atan2 keeps the longitude change in the right quadrant for every heading.
        double dLng = Math.atan2(sinDistance * cosFromLat * Math.sin(headingRad), cosDistance - sinFromLat * sinLat);
        // LatLng wraps the longitude into -180..180, so the sum needs no wrapping here.
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }
}
