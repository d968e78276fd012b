package com.dalteria.core.utils.NotificationCenter;

/**
 * The kind of a notification-centre entry: a channel found nearby, an insertion, or a media
 * announcement.
 */
public enum NotificationType {
    /**
     * Saved by name in the stored JSON; renaming a constant breaks older entries.
     */
    CHANNEL,
    INSERTION,
    MEDIA
}
