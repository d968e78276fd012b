/*
 * Stand-in for OneSignal's OneSignal 3.x entry point (a push service that is not served here):
 * initialisation and the user's tags, which are kept in memory for the process instead of on
 * OneSignal's servers.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * SDK entry point: startInit(context).init(), and the tag calls.
 */
public final class OneSignal {

    private static final String TAG = "OneSignal";

    /** Receives a copy of the current tags. */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static final JSONObject TAGS = new JSONObject();

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Sets a tag; an empty value removes it, as in OneSignal. */
    public static void sendTag(String key, String value) {
        if (key == null) {
            return;
        }
        synchronized (TAGS) {
            try {
                if (value == null || value.isEmpty()) {
                    TAGS.remove(key);
                } else {
                    TAGS.put(key, value);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not set tag " + key, e);
            }
        }
    }

    public static void deleteTag(String key) {
        synchronized (TAGS) {
            TAGS.remove(key);
        }
    }

    /** Calls the handler with a copy of the tags, so it may change tags while reading them. */
    public static void getTags(GetTagsHandler handler) {
        if (handler == null) {
            return;
        }
        JSONObject copy = new JSONObject();
        synchronized (TAGS) {
            Iterator<String> keys = TAGS.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    copy.put(key, TAGS.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not read tag " + key, e);
                }
            }
        }
        // The handler runs at once on the calling thread here, while OneSignal's getTags calls it
        // later, after fetching the tags from its servers.
        handler.tagsAvailable(copy);
    }

    /**
     * Finishes initialisation.
     */
    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public void init() {
            if (context == null) {
                Log.e(TAG, "OneSignal.startInit was given a null context");
                return;
            }
            Log.d(TAG, "OneSignal initialised for " + context.getPackageName() + "; tags are kept on this device only");
        }
    }
}
