package com.dalteria.core.stored.unread_notifications;

import com.dalteria.core.model.firebaseNotification.NotificationData;

import java.util.List;

/**
 * Chat notifications received and not yet read, kept on the device until their chat is opened.
 */
public interface UnreadNotificationsStore {

    /**
     * A fresh copy each call, so callers may remove items from the store while iterating it.
     * Never null.
     */
    List<NotificationData> getUnreadNotifications();

    /**
     * Duplicates are kept: adding the same item twice stores it twice.
     */
    void add(NotificationData notificationData);

    /**
     * Removes every stored item equal to the given one.
     */
    void remove(NotificationData notificationData);

    /**
     * Removes every item at once.
     */
    void clean();
}
