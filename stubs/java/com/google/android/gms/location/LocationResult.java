/*
 * Stand-in for Play services' LocationResult (fused location needs a device with Google Play
 * services): the locations an update intent carries.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Locations delivered to a PendingIntent, oldest first. An intent carries them either as a list
 * under EXTRA_LOCATION_RESULT (put there by the fused client) or as the platform's own
 * LocationManager.KEY_LOCATION_CHANGED / KEY_LOCATIONS extras.
 */
public final class LocationResult {

    /** Extra holding an ArrayList of android.location.Location, oldest first. */
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    /** The intent's locations, or null when it carries none. */
    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Location> locations = new ArrayList<>();
        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT);
        if (list != null) {
            for (Parcelable item : list) {
                if (item instanceof Location) {
                    locations.add((Location) item);
                }
            }
        } else {
            Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
            if (batch != null) {
                for (Parcelable item : batch) {
                    if (item instanceof Location) {
                        locations.add((Location) item);
                    }
                }
            } else {
                Parcelable single = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                if (single instanceof Location) {
                    locations.add((Location) single);
                }
            }
        }
        return locations.isEmpty() ? null : new LocationResult(locations);
    }

    /** The newest location. */
    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
