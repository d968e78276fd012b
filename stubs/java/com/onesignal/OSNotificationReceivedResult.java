/*
 * Stand-in for OneSignal's OSNotificationReceivedResult 3.x (a push service that is not served
 * here): a received notification handed to a NotificationExtenderService.
 */
package com.onesignal;

/**
 * A received notification.
 */
public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    public OSNotificationReceivedResult() {
    }
}
