/*
 * Stand-in for Play services' LocationServices (fused location and geofencing need a device with
 * Google Play services): hands out clients that work on android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point of the location clients.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
