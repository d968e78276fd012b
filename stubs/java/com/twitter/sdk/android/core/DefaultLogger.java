/*
 * Stand-in for Twitter Kit's DefaultLogger (a discontinued sign-in SDK that is not served here):
 * logs to android.util.Log from a minimum level on.
 */
package com.twitter.sdk.android.core;

import android.util.Log;

/**
 * Logs lines at or above the given android.util.Log level.
 */
public class DefaultLogger implements Logger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void d(String tag, String text) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, text);
        }
    }
}
