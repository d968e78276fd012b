/*
 * Stand-in for Play services' GeofencingRequest (geofencing needs a device with Google Play
 * services): the geofences to add and the initial trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geofences to register together.
 */
public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;
    /**
     * This constant is package-private in this stub, while the library makes it public. The
     * library also defines INITIAL_TRIGGER_EXIT, which this stub lacks.
     */
    static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(geofences);
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> geofences() {
        return geofences;
    }

    int initialTrigger() {
        return initialTrigger;
    }

    /**
     * Collects geofences made by Geofence.Builder.
     */
    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

        public Builder() {
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    if (geofence != null) {
                        if (!(geofence instanceof CircularGeofence)) {
                            throw new IllegalArgumentException("Geofence must be created using Geofence.Builder.");
                        }
                        this.geofences.add(geofence);
                    }
                }
            }
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
