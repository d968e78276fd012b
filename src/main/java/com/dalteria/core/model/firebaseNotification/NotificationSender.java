package com.dalteria.core.model.firebaseNotification;

/**
 * Body of the FCM send request: the data payload and the target (a topic such as
 * "/topics/chat_channel_42").
 */
public class NotificationSender {

    private NotificationData data;
    /**
     * "to" and "data" are the key names of the FCM send body, so the field names must stay.
     */
    private String to;

    public NotificationSender() {
    }

    public NotificationSender(NotificationData data, String to) {
        this.data = data;
        this.to = to;
    }

    public NotificationData getData() {
        return data;
    }

    public void setData(NotificationData data) {
        this.data = data;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
