/*
 * Keeps the geofences registered with Play services in step with regions downloaded for the
 * device's position. retrieveRegionMonitoringFromApi runs at most one download at a time, guarded
 * by the regionRetrieved flag. On success the regions are saved to shared preferences, the old
 * geofences are removed, the in-memory geofence list is rebuilt, and the new list is registered
 * only if the radar preference is on. Adding and removing both use one broadcast PendingIntent
 * aimed at GeofenceBroadcastReceiver. A single lazily created instance holds this state.
 */
package com.dalteria.core.backgroundService.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dalteria.CompositionRoot;
import com.dalteria.core.backgroundService.GeofenceBroadcastReceiver;
import com.dalteria.core.backgroundService.NewRegionMonitoring;
import com.dalteria.core.domain.GeofenceManager;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Initializes the app's geofences.
 * <p>
 * Uses the {@link GeofencingClient} to set up a list of geofences and a {@link PendingIntent} that triggers
 * {@link GeofenceBroadcastReceiver} when a geofence transition occurs.
 */

public class NewRegionMonitoringImpl implements NewRegionMonitoring {

    private static final String TAG = NewRegionMonitoringImpl.class.getSimpleName();

    private final Context context;

    /**
     * Rebuilt from each download and read by addRegionMonitoring; it is empty until the first
     * successful download, so adding before then registers nothing.
     */
    private List<Geofence> geofenceList;

    private final GeofencingClient geofencingClient;

    private PendingIntent geofencePendingIntent;

    private CompositeDisposable compositeDisposable;
    private GeofenceManager geofenceManager;

    /**
     * True when no download is running. It is cleared when one starts and set back in doFinally on
     * success, error or disposal, so overlapping location updates start at most one request.
     */
    private boolean regionRetrieved = true;

    private static volatile NewRegionMonitoring instance = null;

    /**
     * Double-checked locking on the volatile field creates one instance per process; the first
     * caller's Context is kept for the instance's lifetime.
     */
    public static NewRegionMonitoring getInstance(Context context) {
        if (instance == null) {
            synchronized (NewRegionMonitoringImpl.class) {
                if (instance == null) {
                    instance = new NewRegionMonitoringImpl(context);
                }
            }
        }
        return instance;
    }

    private NewRegionMonitoringImpl(Context context) {
        this.context = context;
        this.geofenceList = new ArrayList<>();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.geofencePendingIntent = createPendingIntent();
        compositeDisposable = new CompositeDisposable();
        geofenceManager = CompositionRoot.getGeofenceManager(context);
    }

    @Override
    public void retrieveRegionMonitoringFromApi(DalteriaLatLng latestKnownLocation) {
        // A call made while a download is in flight is dropped, not queued, and does not set the
        // pending-request flag.
        if (!regionRetrieved) {
            return;
        }
        if (NetworkUtil.isOnline() && SharedPreferenceUtil.isUserLogged()) {
            regionRetrieved = false;
            Log.d(TAG, "LoadRegion: OOOOOOOOOOOOOOK");
            SharedPreferenceUtil.SetGeofencePendingRequest(false);
            // Asks for at most REGION_MONITORING_DOWNLOAD_LIMIT regions around the location;
            // results are handled on the main thread.
            compositeDisposable.add(geofenceManager.regionMonitoring(
                    latestKnownLocation.latitude,
                    latestKnownLocation.longitude,
                    GeofenceManager.REGION_MONITORING_DOWNLOAD_LIMIT)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> regionRetrieved = true)
                    .subscribe(regionMonitoringList -> {
                        Log.d(TAG, "API Region Monitoring onPostExecute REgions size = "
                                + String.valueOf(regionMonitoringList.size()));
                        // The old geofences are removed before the list is replaced, so regions
                        // missing from the new result stop being monitored even when the radar is
                        // off and nothing new is added.
                        SharedPreferenceUtil.addRegionsToSharedPreferences(regionMonitoringList);
                        SharedPreferenceUtil.removeOldExistingNotification();
                        removeRegionMonitoring();
                        populateRegionMonitoringList(regionMonitoringList);
                        //registers regions only when radar is ON
                        if (SharedPreferenceUtil.GetRadarStatus()) {
                            addRegionMonitoring();
                        }
                    }, throwable -> {
                        System.out.println("region monitoring error");
                        throwable.printStackTrace();
                    }));
        } else {
            // Records that a download was skipped because the device is offline or the user is
            // logged out; the flag is cleared when a download starts.
            SharedPreferenceUtil.SetGeofencePendingRequest(true);
            Log.d(TAG, "LoadRegion: KO");
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void addRegionMonitoring() {
        try {
            // An empty list makes no call to the client, so an empty download leaves no geofences
            // registered after the removal done just before.
            if (geofenceList.isEmpty()) {
                return;
            } else {
                geofencingClient.addGeofences(getGeofencingRequest(), geofencePendingIntent);
            }
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    @Override
    public void removeRegionMonitoring() {
        try {
            // Removing by PendingIntent clears every geofence registered with that intent, with no
            // need for the list of IDs.
            geofencingClient.removeGeofences(geofencePendingIntent);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            Log.d(TAG, "RemoveRegionMonitorHandler - SecurityException" + securityException.toString());
            logSecurityException(securityException);
        }
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Initial trigger is set to GEOFENCE_TRANSITION_ENTER, which triggers right away if
     * the device is already inside a region when calling addGeofences().
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private void populateRegionMonitoringList(List<Region> regionMonitoringList) {
        // The list is cleared first, so each download replaces the monitored set instead of
        // extending it.
        geofenceList.clear();
        for (Region region : regionMonitoringList) {

            StringBuilder channelNameBuilder = new StringBuilder();
            channelNameBuilder.append(region.getChannelName())
                    .append("- CH_id: ").append(region.getChannelId());
            // A null announcement type only changes the log text; it has no effect on the
            // geofence.
            String regionType = region.getAnnouncementType() == null ? " CANALE " : region.getAnnouncementType();
            Log.d(TAG, "populateRegionMonitoringList - " +
                    "Region ID " + region.getId() + " type " + regionType + " name " + channelNameBuilder.toString());

            // The region id becomes the geofence request id, which GeofenceBroadcastReceiver joins
            // into the stored event; each geofence never expires and reports both enter and exit.
            geofenceList.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(region.getId()))
                    .setCircularRegion(region.getLatitude(),
                            region.getLongitude(),
                            region.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                    )
                    .build());

        }
    }

    /**
     * Creates a PendingIntent that triggers GeofenceBroadcastReceiver when a geofence
     * transition occurs.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for this target, so
        // add and remove match one registration.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with " +
                "geofences", securityException);
    }
}
