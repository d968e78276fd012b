/*
 * Stand-in for OneSignal's NotificationExtenderService 3.x (a push service that is not served
 * here): the app's hook into every received notification. A notification reaches it either by
 * processNotification, or, as from OneSignal's receiver, by enqueueing work whose intent has the
 * OneSignal payload JSON under "json_payload" ("title", "alert", and "custom" with the additional
 * data under "a"). When the app does not handle it, a plain system notification is shown.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's notification extender.
 */
public abstract class NotificationExtenderService extends JobIntentService {

    public static final String EXTRA_JSON_PAYLOAD = "json_payload";

    private static final String TAG = "OneSignal";
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";

    /** @return true when the app handled the notification, so no default notification is shown */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    /** Hands a notification to the app; shows the default notification when the app does not take it. */
    public boolean processNotification(OSNotificationReceivedResult notification) {
        boolean handled = onNotificationProcessing(notification);
        if (!handled) {
            showDefaultNotification(notification.payload);
        }
        return handled;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON_PAYLOAD);
        if (json == null) {
            return;
        }
        try {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = parsePayload(new JSONObject(json));
            processNotification(result);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid notification payload: " + json, e);
        }
    }

    private static OSNotificationPayload parsePayload(JSONObject json) throws JSONException {
        // Only title, body and additional data are read; OneSignal's payload also carries the
        // notification id, sound, buttons and more.
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = json.optString("title", null);
        payload.body = json.optString("alert", null);
        Object custom = json.opt("custom");
        JSONObject customObject = custom instanceof JSONObject ? (JSONObject) custom
                : custom instanceof String ? new JSONObject((String) custom) : null;
        if (customObject != null) {
            payload.additionalData = customObject.optJSONObject("a");
        }
        return payload;
    }

    private void showDefaultNotification(OSNotificationPayload payload) {
        if (payload == null || (payload.title == null && payload.body == null)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .build();
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), notification);
    }
}
