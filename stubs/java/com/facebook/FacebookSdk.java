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

    private FacebookSdk() {
    }

    /** Nothing to do: the stand-in needs no app id and makes no network calls. */
    @Deprecated
    public static void sdkInitialize(Context context) {
    }
}
