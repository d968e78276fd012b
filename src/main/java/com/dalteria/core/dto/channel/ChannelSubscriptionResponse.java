/*
 * Envelope whose JSON data key holds an EntityIdentifier, together with Code, Description and an
 * IsSuccess flag.
 */
package com.dalteria.core.dto.channel;

import com.google.gson.annotations.SerializedName;
import com.dalteria.core.dto.registration.EntityIdentifier;

public class ChannelSubscriptionResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private EntityIdentifier id;

    /**
     * The flag stays false until setId or setIsSuccess runs.
     */
    public ChannelSubscriptionResponse() {
        this.IsSuccess = false;
    }

    public EntityIdentifier getId() {
        return id;
    }

    /**
     * Setting the id, even to null, marks the response successful; setIsSuccess can override the
     * flag later.
     */
    public void setId(EntityIdentifier id) {
        this.id = id;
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
