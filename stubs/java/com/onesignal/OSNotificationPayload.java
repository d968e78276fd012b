/*
 * Stand-in for OneSignal's OSNotificationPayload 3.x (a push service that is not served here):
 * the content of a received notification.
 */
package com.onesignal;

import org.json.JSONObject;

/**
 * Title, body and the custom key/value data of a notification.
 */
public class OSNotificationPayload {

    public String title;
    public String body;
    public JSONObject additionalData;

    public OSNotificationPayload() {
    }
}
