package com.dalteria.core.utils.application_lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalteria.MyApplication;

/**
 * Counts the app's activities that are started and resumed, and keeps the resumed one as
 * MyApplication's current activity, so any code can ask whether the app
 * is visible or in the foreground (for example before showing a notification instead of an
 * in-app message). Registered once by MyApplication.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int started;

    /**
     * True while at least one of the app's activities is resumed.
     */
    public static synchronized boolean isApplicationInForeground() {
        return resumed > 0;
    }

    /**
     * True while at least one of the app's activities is started (on screen, maybe behind a
     * dialog or another app's window).
     */
    public static synchronized boolean isApplicationVisible() {
        return started > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            started++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            resumed++;
        }
        MyApplication.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            resumed = Math.max(0, resumed - 1);
        }
        if (MyApplication.getInstance().getCurrentActivity() == activity) {
            MyApplication.getInstance().setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (MyLifecycleHandler.class) {
            started = Math.max(0, started - 1);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
