/*
 * Stand-in for Twitter Kit's Logger (a discontinued sign-in SDK that is not served here).
 */
package com.twitter.sdk.android.core;

/**
 * Where the SDK writes its log lines.
 */
public interface Logger {

    void d(String tag, String text);
}
