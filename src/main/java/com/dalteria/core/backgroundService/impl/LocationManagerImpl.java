package com.dalteria.core.backgroundService.impl;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalteria.core.backgroundService.LocationManager;
import com.dalteria.core.database.repositoryImpl.LogEntryRepositoryImpl;
import com.dalteria.core.dto.DalteriaLatLng;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The @{@link LocationManagerImpl} uses the @{@link FusedLocationProviderClient} to retrieve the current device location
 * or to update the device location when requested.
 * The singleton instance is used to provide a global source for location (any object can observe this source to get updates about location)
 * and is thread safe.
 */
public class LocationManagerImpl implements LocationManager {

    private static final String TAG = LocationManagerImpl.class.getSimpleName();

    private final Context context;

    private final PendingIntent locationPendingIntent;
    private final LocationRequest locationRequest;
    private final FusedLocationProviderClient fusedLocationProviderClient;

    private final BehaviorSubject<DalteriaLatLng> locationsSubject = BehaviorSubject.create();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Volatile, so double-checked locking in getInstance never hands out a partly built instance.
     */
    private static volatile LocationManager instance = null;

    public static LocationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationManagerImpl.class) {
                if (instance == null) {
                    // The first caller's context is kept for the lifetime of the singleton.
                    instance = new LocationManagerImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Private; instances come only from getInstance.
     */
    private LocationManagerImpl(Context context) {
        this.context = context;
        this.locationPendingIntent = createLocationPendingIntent();
        this.locationRequest = createLocationRequest();
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public Observable<DalteriaLatLng> getLocations() {
        // Subscriptions happen on a single-thread executor; late subscribers receive the latest
        // location at once.
        return locationsSubject.subscribeOn(Schedulers.from(executor));
    }

    // The locationsSubject is a rx BehaviorSubject and stores the last emitted event; null until the first location is emitted
    public DalteriaLatLng getLatestKnownLocation() {
        return locationsSubject.getValue();
    }

    /**
     * Starts the device location updates via a @{@ link PendingIntent} (that broadcasts the dvice location)
     */

    @Override
    public void startLocationUpdates() {
        // Without fine location permission the call returns silently and no updates start.
        boolean permissionGranted = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            return;
        }

        try {
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest, locationPendingIntent);
        } catch (SecurityException e) {
            Log.d(TAG, "Location permission revoked; details: " + e);
            // The exception is rethrown after logging, so callers see a permission revoked between
            // check and request.
            throw e;
        }
    }

    /**
     * Stops the device location updates via the @{@ link PendingIntent} (that broadcasts the device location)
     */
    @Override
    public void stopLocationUpdates() {
        // Uses the same pending intent that was registered, which is what identifies the updates
        // to remove.
        fusedLocationProviderClient.removeLocationUpdates(locationPendingIntent);
    }

    @Override
    public void requestLocationUpdate(Activity activity) {
        LogEntryRepositoryImpl.createInstance(context).insert("Request location");
        // The listener is tied to the activity, so it is dropped when the activity stops; a null
        // last location is ignored in pushNewLocation.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                pushNewLocation(location);
            }
        });
    }

    /**
     * Every new location also triggers a region refresh from the API around it.
     */
    private void pushNewLocation(Location location) {
        // Null locations are dropped, so subscribers never see a null value.
        if (location == null) return;

        DalteriaLatLng newLocation = new DalteriaLatLng();
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());

        // Emits the new received Location
        locationsSubject.onNext(newLocation);
        LogEntryRepositoryImpl.createInstance(context).pushedNewLocation(newLocation);
        NewRegionMonitoringImpl.getInstance(context).retrieveRegionMonitoringFromApi(newLocation);
    }

    /**
     * Creates the pending intent that broadcasts location updates (using the @{@link InternalBroadcastReceiver}).
     * <p>
     * The @{@link FusedLocationProviderClient} delivers location updates via a @{@link PendingIntent}, filling in the
     * location data when triggered.
     * <p>
     * This PendingIntent is created via a BroadcastReceiver: the InternalBroadcastReceiver receives
     * the broadcast and forwards the last location to this manager.
     *
     * @return the pending intent that directs the @{@link FusedLocationProviderClient} updates to the @{@link InternalBroadcastReceiver}
     */
    private PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(context, InternalBroadcastReceiver.class);
        intent.setAction(InternalBroadcastReceiver.ACTION_PROCESS_UPDATES);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so repeated starts
        // replace rather than add registrations.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 10 seconds at most, batched up to 30 minutes, and only after moving at
        // least 400 m.
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis(10));
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(10));
        locationRequest.setMaxWaitTime(TimeUnit.MINUTES.toMillis(30));
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(400); // minimum 400m displacement between location updates
        return locationRequest;
    }

    /**
     * Must be declared in the manifest to receive the location broadcasts.
     */
    public static class InternalBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION_PROCESS_UPDATES =
                "com.dalteria.core.backgroundService.LocationManager.InternalBroadcastReceiver.ACTION_PROCESS_UPDATES";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;
            final String action = intent.getAction();
            if (action == null) return;

            // Other actions are ignored.
            if (action.equals(ACTION_PROCESS_UPDATES)) {
                final LocationResult result = LocationResult.extractResult(intent);
                // The intent may not carry a location result; nothing is pushed then.
                if (result == null) return;
                final Location location = result.getLastLocation();
                //Forwarding new location to location manager, that will push the new location.
                ((LocationManagerImpl) getInstance(context)).pushNewLocation(location);
            }
        }
    }
}
