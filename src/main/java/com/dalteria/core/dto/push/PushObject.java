package com.dalteria.core.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The additional data of a push: the channel and/or insertion it points to, as numeric strings,
 * and the text to show. Read with Jackson; other keys of the payload are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushObject {

    private String channelId;
    /**
     * Either id may be null; Integer.parseInt throws NumberFormatException on null or non-digit
     * text, so parse behind a check.
     */
    private String insertionId;
    private String alert;

    public PushObject() {
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getInsertionId() {
        return insertionId;
    }

    public void setInsertionId(String insertionId) {
        this.insertionId = insertionId;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }
}
