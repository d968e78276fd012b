/*
 * Persists unread chat notifications as one JSON list under a single preferences key. Every public
 * change runs read, edit and write inside a lock on the class object, so it serializes changes
 * across all instances in the process. read always returns a new mutable list, empty when nothing
 * parses, and write removes the key once the list is empty rather than storing "[]".
 */
package com.dalteria.core.stored.unread_notifications;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.system.SharedPreferencesWrapper;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the unread chat notifications as a JSON list in the shared preferences. Each change reads
 * the list, edits it and writes it back; the class lock keeps concurrent changes (the messaging
 * service and the screens) from losing each other's items.
 */
public class UnreadNotificationsStoreImpl implements UnreadNotificationsStore {

    private static final String UNREAD_NOTIFICATIONS_KEY = "dalteria.chat.unread.notifications";

    private final SharedPreferencesWrapper sharedPreferencesWrapper;

    public UnreadNotificationsStoreImpl(Context context, SharedPreferencesWrapper sharedPreferencesWrapper) {
        this.sharedPreferencesWrapper = sharedPreferencesWrapper;
    }

    @Override
    public List<NotificationData> getUnreadNotifications() {
        // Reads take the lock too, so they never see a list halfway through another thread's
        // read-edit-write.
        synchronized (UnreadNotificationsStoreImpl.class) {
            return read();
        }
    }

    @Override
    public void add(NotificationData notificationData) {
        // A null notification is ignored, so the stored JSON never holds null entries.
        if (notificationData == null) {
            return;
        }
        synchronized (UnreadNotificationsStoreImpl.class) {
            List<NotificationData> notifications = read();
            notifications.add(notificationData);
            write(notifications);
        }
    }

    @Override
    public void remove(NotificationData notificationData) {
        synchronized (UnreadNotificationsStoreImpl.class) {
            List<NotificationData> notifications = read();
            // Matching uses the item's equals, and every equal entry goes: a list of A, B, A minus
            // A leaves B. Nothing is written when nothing matched.
            if (notifications.removeAll(Collections.singleton(notificationData))) {
                write(notifications);
            }
        }
    }

    @Override
    public void clean() {
        synchronized (UnreadNotificationsStoreImpl.class) {
            // Removing the key directly is enough, since read treats a missing key as an empty
            // list.
            sharedPreferencesWrapper.remove(UNREAD_NOTIFICATIONS_KEY);
        }
    }

    private List<NotificationData> read() {
        String json = sharedPreferencesWrapper.getString(UNREAD_NOTIFICATIONS_KEY);
        if (StringUtils.hasLength(json)) {
            List<NotificationData> notifications = ObjectUtil.convertToObject(new TypeReference<List<NotificationData>>() {
            }, json);
            if (notifications != null) {
                // Copying into an ArrayList guarantees a list that add and removeAll can change,
                // whatever type the converter returned.
                return new ArrayList<>(notifications);
            }
        }
        return new ArrayList<>();
    }

    private void write(List<NotificationData> notifications) {
        // Removing the key instead of saving an empty list leaves the same state as clean().
        if (notifications.isEmpty()) {
            sharedPreferencesWrapper.remove(UNREAD_NOTIFICATIONS_KEY);
        } else {
            sharedPreferencesWrapper.putString(UNREAD_NOTIFICATIONS_KEY, ObjectUtil.convertToString(notifications));
        }
    }
}
