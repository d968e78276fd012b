/*
 * Models a channel as a serializable bean: scalar profile fields, a main category, and lists of
 * properties, contacts and opening rules. Each nested type it holds implements Serializable too,
 * which Java serialization of a whole Channel needs. Equality and hashing read the id only, so two
 * copies with different follower counts or lists still match.
 */
package com.dalteria.core.dto.insertions;

import java.io.Serializable;
import java.util.List;

/**
 * A channel (shop, venue ...). Serializable because screens pass it in intents and bundles; read
 * from the API (Gson), from Firestore and from the shared preferences (Jackson). Two channels are
 * equal when their ids are, so a list lookup works with a channel built from an id only.
 */
public class Channel implements Serializable {

    /**
     * Kept fixed at 1 so streams written before a compatible field change still read back;
     * changing it makes older serialized channels fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The sole input to equals and hashCode; don't change it while the channel sits in a
     * hash-based collection.
     */
    private int id;
    private String name;
    private String description;
    private String status;
    private Category mainCategory;
    private String profilePictureUrl;
    private String coverPictureUrl;
    private String fullAddress;
    private String country;
    /**
     * Primitive doubles default to 0.0, which is itself a valid position, so an unset location
     * cannot be told apart from one at latitude 0, longitude 0.
     */
    private double latitude;
    private double longitude;
    private int followersNumber;
    private int subscriptionId;
    private boolean userIsFollower;
    /**
     * Java serialization also needs the List implementation assigned to these fields to be
     * serializable, as ArrayList is; a list that is not makes writing the channel fail.
     */
    private List<Property> properties;
    private List<Contact> contacts;
    private List<OpeningRule> openingRules;

    public Channel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Category getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(Category mainCategory) {
        this.mainCategory = mainCategory;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public String getCoverPictureUrl() {
        return coverPictureUrl;
    }

    public void setCoverPictureUrl(String coverPictureUrl) {
        this.coverPictureUrl = coverPictureUrl;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public int getFollowersNumber() {
        return followersNumber;
    }

    public void setFollowersNumber(int followersNumber) {
        this.followersNumber = followersNumber;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean isUserIsFollower() {
        return userIsFollower;
    }

    public void setUserIsFollower(boolean userIsFollower) {
        this.userIsFollower = userIsFollower;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<OpeningRule> getOpeningRules() {
        return openingRules;
    }

    public void setOpeningRules(List<OpeningRule> openingRules) {
        this.openingRules = openingRules;
    }

    @Override
    public boolean equals(Object o) {
        // Same instance short-circuits before the cast.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false; a channel built with only
        // id 5 equals a fully loaded channel with id 5.
        return o instanceof Channel && ((Channel) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id is returned as the hash, consistent with equals since both read only the id.
        return id;
    }
}
