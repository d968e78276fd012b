package com.dalteria.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalteria.MyApplication;

/**
 * Connectivity checks on the application context.
 */
public class NetworkUtil {

    /**
     * True when the device has an active network that is connected or connecting.
     */
    public static boolean isOnline() {
        Context context = MyApplication.getAppContext();
        // Before the application context exists, the device is reported offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Connecting also counts as online, so a request made right away may still fail.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
