/*
 * Part of the stand-in for Twitter Kit (a discontinued sign-in SDK that is not served here): the
 * active session kept in SharedPreferences.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the active TwitterSession in the "com.twitter.sdk.android:session_store" preferences.
 */
final class PreferenceSessionManager implements SessionManager<TwitterSession> {

    private static final String PREFERENCES = "com.twitter.sdk.android:session_store";
    private static final String KEY_USER_ID = "active_twittersession_user_id";
    private static final String KEY_USER_NAME = "active_twittersession_user_name";
    private static final String KEY_TOKEN = "active_twittersession_token";
    private static final String KEY_SECRET = "active_twittersession_secret";

    private final SharedPreferences preferences;

    PreferenceSessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized TwitterSession getActiveSession() {
        if (!preferences.contains(KEY_TOKEN)) {
            return null;
        }
        return new TwitterSession(new TwitterAuthToken(preferences.getString(KEY_TOKEN, null), preferences.getString(KEY_SECRET, null)),
                preferences.getLong(KEY_USER_ID, 0L), preferences.getString(KEY_USER_NAME, null));
    }

    @Override
    public synchronized void setActiveSession(TwitterSession session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        // Unlike Twitter Kit, which keeps each signed-in user's session by id besides the active
        // one, this stub stores only the active session, so a new one overwrites the previous
        // user.
        preferences.edit()
                .putLong(KEY_USER_ID, session.getUserId())
                .putString(KEY_USER_NAME, session.getUserName())
                .putString(KEY_TOKEN, session.getAuthToken().token)
                .putString(KEY_SECRET, session.getAuthToken().secret)
                .apply();
    }

    @Override
    public synchronized void clearActiveSession() {
        preferences.edit().clear().apply();
    }
}
