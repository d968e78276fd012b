/*
 * Turns a geofencing status code into a fixed error key string for logging, with one key for each
 * of three GeofenceStatusCodes values and a generic key for all others.
 */
package com.dalteria.core.geofencing;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {

    // Prevents instantiation
    private GeofenceErrorMessages() {
    }

    /**
     * Returns the error string for a geofencing error code.
     */
    public static String getErrorString(Context context, int errorCode) {
        context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes
                    .GEOFENCE_NOT_AVAILABLE:
                return "geofence_not_available"; // GEOFENCE_NOT_AVAILABLE

            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_GEOFENCES:
                return "geofence_too_many_geofences"; // GEOFENCE_TOO_MANY_GEOFENCES

            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "geofence_too_many_pending_intents"; // GEOFENCE_TOO_MANY_PENDING_INTENTS

            // Any code not matched above falls back to the generic unknown key, so the method
            // never returns null.
            default:
                return "unknown_geofence_error"; // UNKNOWN_ERROR
        }
    }
}
