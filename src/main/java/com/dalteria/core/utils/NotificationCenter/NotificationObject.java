package com.dalteria.core.utils.NotificationCenter;

import com.dalteria.core.dto.geofence.Region;

import java.util.Date;

/**
 * An entry of the notification centre: the region that was entered, what kind of notification it
 * gave, when, and whether the user has seen it. Stored as a JSON list in the shared preferences
 * (Jackson). Entries compare by identity, as they are used as map keys while their flags change.
 */
public class NotificationObject {

    private Region region;
    private NotificationType notificationType;
    /**
     * With Jackson's default settings the date is written as milliseconds since the epoch.
     */
    private Date timestamp;
    private boolean read;
    private boolean displayed;

    /**
     * Jackson needs this no-argument constructor to rebuild entries from the stored JSON; the
     * fields are then filled through the setters.
     */
    public NotificationObject() {
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
