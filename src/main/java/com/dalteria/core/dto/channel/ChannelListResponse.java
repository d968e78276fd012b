/*
 * Envelope for a list of Channel objects read from the JSON data key, together with Code,
 * Description and an IsSuccess flag.
 */
package com.dalteria.core.dto.channel;

import com.google.gson.annotations.SerializedName;
import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

public class ChannelListResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private List<Channel> channels;

    /**
     * IsSuccess begins false, and only setChannels or setIsSuccess changes it.
     */
    public ChannelListResponse() {
        this.IsSuccess = false;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Setting a list, whether empty or null, flips IsSuccess to true; the list reference is stored
     * as given, not copied.
     */
    public void setChannels(List<Channel> channels) {
        this.channels = channels;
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
