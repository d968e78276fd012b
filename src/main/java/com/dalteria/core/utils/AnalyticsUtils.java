package com.dalteria.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records the app's analytics events and screen views in the log. No analytics service is linked;
 * this keeps the call sites and a readable trace ("Analytics" tag).
 */
public class AnalyticsUtils {

    private static final String TAG = "Analytics";

    public static void logAnalyticsEvent(Context context, String category, String action, String label) {
        // A null category, action or label is printed as the text "null".
        Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label);
    }

    public static void trackAnalyticsScreen(Activity activity, String screenName) {
        // A null activity only drops the " in ..." part of the line.
        Log.i(TAG, "screen " + screenName
                + (activity != null ? " in " + activity.getClass().getSimpleName() : ""));
    }
}
