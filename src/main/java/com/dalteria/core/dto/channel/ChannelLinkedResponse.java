/*
 * Envelope for a ChannelLinked object read from the JSON data key, following the same Code,
 * Description and IsSuccess pattern as ChannelDetailResponse.
 */
package com.dalteria.core.dto.channel;

import com.google.gson.annotations.SerializedName;

public class ChannelLinkedResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private ChannelLinked linkedChannels;

    /**
     * The flag defaults to false; setLinkedChannels is what sets it to true.
     */
    public ChannelLinkedResponse() {
        this.IsSuccess = false;
    }

    public ChannelLinked getLinkedChannels() {
        return linkedChannels;
    }

    /**
     * Any value, null included, marks the response successful; calling setIsSuccess afterwards
     * overrides the flag.
     */
    public void setLinkedChannels(ChannelLinked channels) {
        this.linkedChannels = channels;
        this.IsSuccess = true;
    }

    public Boolean getIsSuccess() {
        return IsSuccess;
    }

    public void setIsSuccess(Boolean success) {
        IsSuccess = success;
    }

    public Integer getCode() {
        return Code;
    }

    public void setCode(Integer code) {
        Code = code;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

}
