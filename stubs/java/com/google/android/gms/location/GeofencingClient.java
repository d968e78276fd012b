/*
 * Stand-in for Play services' GeofencingClient (geofencing needs a device with Google Play
 * services): keeps the registered geofences per PendingIntent for the whole process. With the
 * initial trigger ENTER, the geofences that already hold the device's last known location
 * (android.location.LocationManager) get an ENTER transition sent to the PendingIntent at once.
 * Results come back as play-services Tasks.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes geofences.
 */
public class GeofencingClient {

    /** As on devices, an app may watch at most 100 geofences and use at most 5 PendingIntents. */
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    /**
     * Registrations live only in this process and are lost with it, whereas Play services holds
     * them outside the app.
     */
    private static final Map<PendingIntent, Map<String, CircularGeofence>> REGISTERED = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * Registers the geofences for the PendingIntent; a geofence with the same request id replaces
     * the earlier one.
     *
     * @throws SecurityException without ACCESS_FINE_LOCATION
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofence usage requires ACCESS_FINE_LOCATION");
        }
        List<String> entered = new ArrayList<>();
        Location location = FusedLocationProviderClient.lastKnownLocation(context);
        synchronized (REGISTERED) {
            if (!REGISTERED.containsKey(pendingIntent) && REGISTERED.size() >= MAX_PENDING_INTENTS) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS)));
            }
            Map<String, CircularGeofence> forIntent = REGISTERED.get(pendingIntent);
            Map<String, CircularGeofence> updated = forIntent == null ? new LinkedHashMap<String, CircularGeofence>() : new LinkedHashMap<>(forIntent);
            for (Geofence geofence : request.geofences()) {
                updated.put(geofence.getRequestId(), (CircularGeofence) geofence);
            }
            if (countOthers(pendingIntent) + updated.size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            REGISTERED.put(pendingIntent, updated);
            // Only this one ENTER at registration is ever sent; nothing follows the device
            // afterwards, so EXIT and DWELL never arrive, unlike Play services.
            if (location != null && (request.initialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                for (Geofence geofence : request.geofences()) {
                    CircularGeofence circle = (CircularGeofence) geofence;
                    if ((circle.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0 && circle.contains(location)) {
                        entered.add(circle.requestId);
                    }
                }
            }
        }
        if (!entered.isEmpty()) {
            try {
                pendingIntent.send(context, 0, GeofencingEvent.transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location));
            } catch (PendingIntent.CanceledException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    /** Drops every geofence registered with the PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    private static int countOthers(PendingIntent pendingIntent) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (Map.Entry<PendingIntent, Map<String, CircularGeofence>> entry : REGISTERED.entrySet()) {
            if (!entry.getKey().equals(pendingIntent)) {
                for (CircularGeofence geofence : entry.getValue().values()) {
                    if (!geofence.expired(now)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /** The registered geofence with this request id, or a geofence that only knows the id. */
    static Geofence registeredOrPlain(final String requestId) {
        synchronized (REGISTERED) {
            for (Map<String, CircularGeofence> forIntent : REGISTERED.values()) {
                CircularGeofence geofence = forIntent.get(requestId);
                if (geofence != null) {
                    return geofence;
                }
            }
        }
        return new Geofence() {
            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "Geofence[id:" + requestId + "]";
            }
        };
    }
}
