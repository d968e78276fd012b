package com.dalteria.core.dto.comments;

import com.dalteria.core.dto.registration.EntityIdentifier;
import com.google.gson.annotations.SerializedName;

/**
 * Response of POST comments: the id of the new comment under "data".
 */
public class CommentSendResponse {

    /**
     * Gson uses these field names as the JSON keys unless a naming policy is set, so renaming a
     * field changes the key it reads.
     */
    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private EntityIdentifier data;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public CommentSendResponse() {
        this.IsSuccess = false;
    }

    public EntityIdentifier getData() {
        return data;
    }

    /**
     * Gson fills fields directly and never calls this setter; a parsed IsSuccess comes from the
     * JSON, or stays false without the key.
     */
    public void setData(EntityIdentifier data) {
        this.data = data;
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
