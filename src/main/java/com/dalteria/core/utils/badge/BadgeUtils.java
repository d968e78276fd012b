package com.dalteria.core.utils.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The count shown on the app icon. Android has no launcher badge API, so the count is kept in its
 * own preference file (for the app and its tests to read) and announced with the
 * BADGE_COUNT_UPDATE broadcast that launchers with badge support listen to.
 */
public class BadgeUtils {

    private static final String PREFERENCES_NAME = "com.dalteria.badge";
    private static final String COUNT_KEY = "badge.count";

    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        // Negative counts become 0: setBadge(-3) stores and announces 0.
        int badgeCount = Math.max(count, 0);
        // apply writes to disk later, but getBadgeCount in this process sees the new value at
        // once.
        preferences(context).edit().putInt(COUNT_KEY, badgeCount).apply();
        announce(context, badgeCount);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }

    public static int getBadgeCount(Context context) {
        return preferences(context).getInt(COUNT_KEY, 0);
    }

    private static SharedPreferences preferences(Context context) {
        // The application context gives the same file from any of the app's contexts and holds no
        // screen.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Names the launcher activity so the launcher knows which icon to badge; apps without one
     * send nothing.
     */
    private static void announce(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // These extra names and the action form the broadcast launchers listen for; they must stay
        // as written.
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        // A launcher that does not listen for this action simply never receives it.
        context.sendBroadcast(intent);
    }
}
