/*
 * Stand-in for Twitter Kit's TwitterCore (a discontinued sign-in SDK that is not served here):
 * holds the session manager, kept in SharedPreferences as Twitter Kit does.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Core services; available after Twitter.initialize.
 */
public class TwitterCore {

    private static volatile TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager;

    private TwitterCore(Context context) {
        sessionManager = new PreferenceSessionManager(context);
    }

    static synchronized void init(TwitterConfig config) {
        if (instance == null) {
            instance = new TwitterCore(config.context);
        }
    }

    /** @throws IllegalStateException when Twitter.initialize has not run */
    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
