package com.dalteria.core.backgroundService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalteria.core.configuration.BroadcastIntent;
import com.dalteria.core.configuration.BundleConstant;

/**
 * Watches the device location settings while the app runs: when a change leaves GPS off, it
 * sends the local broadcast LOCATION_ON_GPS_DISABLED with the extra LOCATION_GPS_DISABLED set to
 * "true", on which the Home and Discover screens ask the user to turn GPS back on.
 */
public class LocationSettingsChangedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = LocationSettingsChangedBroadcastReceiver.class.getSimpleName();

    /**
     * The application context the single receiver is registered on. It is null until the first
     * call.
     */
    private static Context registeredOn;

    /**
     * Registers one receiver for the app's lifetime on the application context; later calls for
     * the same application do nothing.
     */
    public static synchronized void register(Context context) {
        // Identity comparison: the same application context never registers a second receiver.
        if (registeredOn == context.getApplicationContext()) {
            return;
        }
        registeredOn = context.getApplicationContext();
        // PROVIDERS_CHANGED is a protected system broadcast, so no export flag is needed.
        registeredOn.registerReceiver(new LocationSettingsChangedBroadcastReceiver(),
                new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Anything other than a provider change is ignored.
        if (intent == null || !android.location.LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        android.location.LocationManager manager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean gpsEnabled;
        try {
            gpsEnabled = manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            // A device without a GPS provider has nothing to turn back on.
            Log.e(TAG, "no gps provider", e);
            return;
        }
        // Sends on every provider change while GPS is off, even if another provider changed.
        // Turning GPS on sends nothing.
        if (!gpsEnabled) {
            Intent gpsDisabled = new Intent(BroadcastIntent.LOCATION_ON_GPS_DISABLED);
            // The extra is the string "true", not a boolean.
            gpsDisabled.putExtra(BundleConstant.LOCATION_GPS_DISABLED, "true");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(gpsDisabled);
        }
    }
}
