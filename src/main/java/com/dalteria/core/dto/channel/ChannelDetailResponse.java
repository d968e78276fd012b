/*
 * Envelope for a single Channel read from the JSON data key, together with Code, Description and
 * an IsSuccess flag.
 */
package com.dalteria.core.dto.channel;

import com.google.gson.annotations.SerializedName;
import com.dalteria.core.dto.insertions.Channel;

public class ChannelDetailResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private Channel channel;

    /**
     * IsSuccess stays false unless setChannel runs or the flag is set explicitly.
     */
    public ChannelDetailResponse() {
        this.IsSuccess = false;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Storing a channel marks the response successful even when channelDetail is null;
     * setIsSuccess can still reset the flag.
     */
    public void setChannel(Channel channelDetail) {
        this.channel = channelDetail;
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
