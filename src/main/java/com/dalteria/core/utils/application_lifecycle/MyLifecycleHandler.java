package com.dalteria.core.utils.application_lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalteria.MyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the app's activities that are started and resumed, and keeps the resumed one as
 * MyApplication's current activity, so any code can ask whether the app
 * is visible or in the foreground (for example before showing a notification instead of an
 * in-app message). Registered once by MyApplication. Activities are kept as sets, not counters,
 * because a screen may call its own onResume again (the splash screen's Retry does).
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so the state is shared by the whole process; activities stay referenced until they
     * are paused or stopped.
     */
    private static final Set<Activity> resumed = new HashSet<>();
    private static final Set<Activity> started = new HashSet<>();

    /**
     * True while at least one of the app's activities is resumed.
     */
    public static synchronized boolean isApplicationInForeground() {
        return !resumed.isEmpty();
    }

    /**
     * True while at least one of the app's activities is started (on screen, maybe behind a
     * dialog or another app's window).
     */
    public static synchronized boolean isApplicationVisible() {
        return !started.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Locks the class, the same lock the static synchronized getters use.
        synchronized (MyLifecycleHandler.class) {
            started.add(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            resumed.add(activity);
        }
        // Set outside the lock; only the sets are guarded.
        MyApplication.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            resumed.remove(activity);
        }
        // Cleared only while this activity is still the current one, so pausing a screen that is
        // no longer current keeps the resumed one.
        if (MyApplication.getInstance().getCurrentActivity() == activity) {
            MyApplication.getInstance().setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            started.remove(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Nothing to remove: a destroyed activity has already left both sets when it was paused and
     * stopped.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
