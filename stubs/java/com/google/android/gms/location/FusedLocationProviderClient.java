/*
 * Stand-in for Play services' FusedLocationProviderClient (fused location needs a device with
 * Google Play services): hands the work on to android.location.LocationManager's GPS and network
 * providers. Results come back as play-services Tasks.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

/**
 * Last known location and location updates to a PendingIntent.
 */
public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationProvider";

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The newest last-known fix of the GPS and network providers; null when there is none. */
    public Task<Location> getLastLocation() {
        if (!hasLocationPermission(context)) {
            return Tasks.forException(new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."));
        }
        return Tasks.forResult(lastKnownLocation(context));
    }

    /**
     * Asks the platform providers to send updates to the PendingIntent (the GPS provider for high
     * accuracy, the network provider otherwise or when there is no GPS), and sends the last known
     * location to it at once, as the first update.
     *
     * @throws SecurityException without a location permission
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        if (!hasLocationPermission(context)) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return Tasks.forException(new IllegalStateException("No LocationManager on this device"));
        }
        boolean requested = false;
        for (String provider : providers(request)) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.minTimeMillis(), request.smallestDisplacement(), callbackIntent);
                requested = true;
                // Only one platform provider is used, whereas the fused provider combines several
                // sources.
                break;
            }
        }
        if (!requested) {
            Log.w(TAG, "No GPS or network location provider; only the last known location is delivered");
        }
        Location last = lastKnownLocation(context);
        if (last != null) {
            ArrayList<Location> locations = new ArrayList<>();
            locations.add(last);
            Intent fillIn = new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, locations);
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    private static String[] providers(LocationRequest request) {
        if (request.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
        return new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
    }

    static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
