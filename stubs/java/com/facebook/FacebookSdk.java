/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service; the local stand-in signs in a
 * fixed local identity instead of talking to Facebook).
 */
package com.facebook;

import android.content.Context;

/**
 * Initialises the SDK with the application context.
 */
public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    /** Keeps the application context; the stand-in needs no app id and makes no network calls. */
    @Deprecated
    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument 'applicationContext' cannot be null");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static boolean isInitialized() {
        return applicationContext != null;
    }
}
