/*
 * Models one insertion as a plain bean with a no-argument constructor and accessors, embedding its
 * Channel and its media list. Unlike Channel it defines no equals or hashCode, so two instances
 * with the same id are distinct in sets and maps. It is not Serializable, so it cannot go through
 * Java serialization as is.
 */
package com.dalteria.core.dto.insertions;

import java.util.List;

/**
 * An insertion published by a channel: news, event, media or advertising. Dates are in Unix
 * seconds. Stored as JSON in the shared preferences (Jackson) and read from the API (Gson).
 */
public class Insertion {

    private int id;
    private String title;
    private String body;
    private String type;
    private String advType;
    private String insertionStatus;
    /**
     * The embedded Channel compares by id only, so two insertions of the same channel hold equal
     * channels even when their details differ.
     */
    private Channel channel;
    private String showCasePictureUrl;
    private List<MultimediaItem> multimediaItems;
    /**
     * Primitive longs that default to 0 when absent; multiply by 1000 for a millisecond
     * java.util.Date, e.g. 90 seconds becomes 90000 ms.
     */
    private long startDate;
    private long endDate;
    private long publishingDate;
    /**
     * Stored counters only: setUserIsLiker does not touch likesNumber, so a caller toggling a like
     * must update both fields itself.
     */
    private int likesNumber;
    private int commentsNumber;
    /**
     * Primitive booleans default to false, so an insertion read without this key is treated as
     * closed to comments.
     */
    private boolean commentsAllowed;
    private boolean userIsLiker;

    public Insertion() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAdvType() {
        return advType;
    }

    public void setAdvType(String advType) {
        this.advType = advType;
    }

    public String getInsertionStatus() {
        return insertionStatus;
    }

    public void setInsertionStatus(String insertionStatus) {
        this.insertionStatus = insertionStatus;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getShowCasePictureUrl() {
        return showCasePictureUrl;
    }

    public void setShowCasePictureUrl(String showCasePictureUrl) {
        this.showCasePictureUrl = showCasePictureUrl;
    }

    public List<MultimediaItem> getMultimediaItems() {
        return multimediaItems;
    }

    public void setMultimediaItems(List<MultimediaItem> multimediaItems) {
        this.multimediaItems = multimediaItems;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getPublishingDate() {
        return publishingDate;
    }

    public void setPublishingDate(long publishingDate) {
        this.publishingDate = publishingDate;
    }

    public int getLikesNumber() {
        return likesNumber;
    }

    public void setLikesNumber(int likesNumber) {
        this.likesNumber = likesNumber;
    }

    public int getCommentsNumber() {
        return commentsNumber;
    }

    public void setCommentsNumber(int commentsNumber) {
        this.commentsNumber = commentsNumber;
    }

    public boolean isCommentsAllowed() {
        return commentsAllowed;
    }

    public void setCommentsAllowed(boolean commentsAllowed) {
        this.commentsAllowed = commentsAllowed;
    }

    /**
     * The is-prefix followed by the field name keeps the bean property name equal to the field,
     * userIsLiker.
     */
    public boolean isUserIsLiker() {
        return userIsLiker;
    }

    public void setUserIsLiker(boolean userIsLiker) {
        this.userIsLiker = userIsLiker;
    }
}
