package com.dalteria.core.dto.userprofile;

import com.google.gson.annotations.SerializedName;

/**
 * Response of GET and PUT users/me: the user profile under "data".
 */
public class UserProfileResponse {

    /**
     * Gson matches these by field name, so the capitals are the response's keys.
     */
    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private UserProfile userProfile;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public UserProfileResponse() {
        // Gson writes fields directly without the setters, so a parsed response keeps IsSuccess
        // from the JSON, false when the key is missing.
        this.IsSuccess = false;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
        // Even a null profile marks the response successful here.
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
