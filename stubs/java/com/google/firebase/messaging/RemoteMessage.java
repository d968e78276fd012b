/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (a push service that is not served here):
 * a data message, built from its key/value data.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received data message.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data == null ? Collections.<String, String>emptyMap() : data));
    }

    /** The message's data payload, e.g. "user_id", "channel_id", "title", "message". */
    public Map<String, String> getData() {
        return data;
    }
}
