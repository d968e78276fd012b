package com.dalteria.core.dto.registration;

import com.google.gson.annotations.SerializedName;

/**
 * Response of POST users: the id of the new user under "data".
 */
public class RegistrationResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * The Fb and Tw subclasses inherit this mapping; Gson reads superclass fields too, so all
     * three parse the same "data".
     */
    @SerializedName("data")
    private EntityIdentifier id;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public RegistrationResponse() {
        this.IsSuccess = false;
    }

    public EntityIdentifier getId() {
        return id;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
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
