package com.dalteria.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location permission checks and requests.
 */
public class PermissionManager {

    /**
     * True when fine location is granted.
     */
    public static boolean checkPermissionLocation(Context context) {
        // Only fine location counts: a grant of coarse alone answers false. A null context answers
        // false instead of throwing.
        return context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine and coarse location; the answer arrives in the activity's
     * onRequestPermissionsResult with the given request code.
     */
    public static void requestPermissionLocation(Activity activity, int requestCode) {
        // The grant results reach onRequestPermissionsResult in this order, fine location first.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                requestCode);
    }
}
