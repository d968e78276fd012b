package com.dalteria.core.dto.channel;

import com.dalteria.core.dto.insertions.Channel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of GET channel-subscriptions/me: the channels the user follows under "data".
 */
public class MyChannelResponse {

    /**
     * Gson maps these field names as written, so the JSON keys are "Code", "Description" and
     * "IsSuccess".
     */
    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private List<Channel> channels;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public MyChannelResponse() {
        this.IsSuccess = false;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Gson fills fields directly rather than through setters. After parsing, the flag is the JSON
     * value, or false if absent.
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
