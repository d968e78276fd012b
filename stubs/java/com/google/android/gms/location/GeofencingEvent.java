/*
 * Stand-in for Play services' GeofencingEvent (geofencing needs a device with Google Play
 * services): a geofence transition read back from the intent it was delivered with. The intent
 * extras are the public keys below, so a transition can be delivered with a plain Intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * One geofencing event: an error code, or a transition with its geofences and location.
 */
public final class GeofencingEvent {

    /** int: a GeofenceStatusCodes error; absent or -1 when there is no error. */
    public static final String EXTRA_ERROR_CODE = "gms_error_code";
    /** int: Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** ArrayList of String: the request ids of the triggering geofences. */
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    /** android.location.Location: where the device was. */
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** The event an intent carries, or null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(GeofencingClient.registeredOrPlain(id));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    /** Intent extras describing a transition, as GeofencingClient sends them. */
    static Intent transitionIntent(int transition, List<String> requestIds, Location location) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, new ArrayList<>(requestIds));
        if (location != null) {
            intent.putExtra(EXTRA_TRIGGERING_LOCATION, location);
        }
        return intent;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The transition, or -1 when the intent has none. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The triggering geofences, or null when the intent names none. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
