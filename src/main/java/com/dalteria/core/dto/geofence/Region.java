/*
 * Holds one geofence record as plain mutable fields, with a no-argument constructor and a getter
 * and setter for each field, so a reflective mapper can fill and read it. Identity rests on the id
 * alone through equals and hashCode, so sets and maps of regions deduplicate and look up by id
 * whatever the other fields hold.
 */
package com.dalteria.core.dto.geofence;

/**
 * A geofence around a channel, with the announcement (insertion or media) it carries. Dates are
 * in Unix seconds, 0 when absent; the radius is in metres. Read from the API (Gson) and stored as
 * JSON in the shared preferences (Jackson). Two regions are equal when their ids are.
 */
public class Region {

    /**
     * Only this field feeds equals and hashCode, so changing it on a region already stored in a
     * HashSet or used as a HashMap key leaves the entry in the wrong bucket.
     */
    private int id;
    private double latitude;
    private double longitude;
    /**
     * Stored as float while the coordinates are double; passing it to an API that takes a double
     * widens it without loss.
     */
    private float radius;
    private int channelId;
    private String channelName;
    private String channelCategoryName;
    private String channelProfilePictureUrl;
    private boolean userIsFollower;
    /**
     * Primitive booleans default to false, so a region read without these keys counts as not
     * followed and not silenced.
     */
    private boolean channelIsSilenced;
    /**
     * A primitive int, so an unset announcement reads as 0 rather than null.
     */
    private int announcementId;
    private String announcementType;
    private String announcementText;
    private String announcementPicturePreviewUrl;
    /**
     * These longs default to 0 when absent; multiply by 1000 before building a java.util.Date,
     * which counts milliseconds, e.g. 90 seconds becomes 90000 ms.
     */
    private long announcementValidityDate;
    private long announcementExpirationDate;

    public Region() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelCategoryName() {
        return channelCategoryName;
    }

    public void setChannelCategoryName(String channelCategoryName) {
        this.channelCategoryName = channelCategoryName;
    }

    public String getChannelProfilePictureUrl() {
        return channelProfilePictureUrl;
    }

    public void setChannelProfilePictureUrl(String channelProfilePictureUrl) {
        this.channelProfilePictureUrl = channelProfilePictureUrl;
    }

    /**
     * The is-prefix followed by the field name keeps the bean property name equal to the field,
     * userIsFollower; renaming only one side breaks that match.
     */
    public boolean isUserIsFollower() {
        return userIsFollower;
    }

    public void setUserIsFollower(boolean userIsFollower) {
        this.userIsFollower = userIsFollower;
    }

    public boolean isChannelIsSilenced() {
        return channelIsSilenced;
    }

    public void setChannelIsSilenced(boolean channelIsSilenced) {
        this.channelIsSilenced = channelIsSilenced;
    }

    public int getAnnouncementId() {
        return announcementId;
    }

    public void setAnnouncementId(int announcementId) {
        this.announcementId = announcementId;
    }

    public String getAnnouncementType() {
        return announcementType;
    }

    public void setAnnouncementType(String announcementType) {
        this.announcementType = announcementType;
    }

    public String getAnnouncementText() {
        return announcementText;
    }

    public void setAnnouncementText(String announcementText) {
        this.announcementText = announcementText;
    }

    public String getAnnouncementPicturePreviewUrl() {
        return announcementPicturePreviewUrl;
    }

    public void setAnnouncementPicturePreviewUrl(String announcementPicturePreviewUrl) {
        this.announcementPicturePreviewUrl = announcementPicturePreviewUrl;
    }

    public long getAnnouncementValidityDate() {
        return announcementValidityDate;
    }

    public void setAnnouncementValidityDate(long announcementValidityDate) {
        this.announcementValidityDate = announcementValidityDate;
    }

    public long getAnnouncementExpirationDate() {
        return announcementExpirationDate;
    }

    public void setAnnouncementExpirationDate(long announcementExpirationDate) {
        this.announcementExpirationDate = announcementExpirationDate;
    }

    @Override
    public boolean equals(Object o) {
        // Same instance short-circuits before the cast.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false with no separate check; two
        // regions with id 7 but different radius or announcement are equal.
        return o instanceof Region && ((Region) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which stays consistent with equals because both read only the
        // id; e.g. id 42 hashes to 42.
        return id;
    }
}
