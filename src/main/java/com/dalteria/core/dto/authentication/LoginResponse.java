/*
 * Login response envelope with Code, Description, an IsSuccess flag and the UserAccessToken from
 * the JSON data key, which UserManagerImpl unwraps through getAccessToken.
 */
package com.dalteria.core.dto.authentication;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    @SerializedName("data")
    private UserAccessToken userAccessToken;

    /**
     * When Gson builds an instance it writes fields directly, so IsSuccess then comes from the
     * JSON rather than from setAccessToken.
     */
    public LoginResponse() {
        this.IsSuccess = false;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public Integer getCode() {
        return Code;
    }

    public void setCode(Integer code) {
        Code = code;
    }

    public Boolean getSuccess() {
        return IsSuccess;
    }

    public void setSuccess(Boolean success) {
        IsSuccess = success;
    }

    public UserAccessToken getAccessToken() {
        return userAccessToken;
    }

    /**
     * Storing a token, even null, also marks the response successful; setSuccess can still
     * override the flag afterwards.
     */
    public void setAccessToken(UserAccessToken accessToken) {
        this.userAccessToken = accessToken;
        this.IsSuccess = true;
    }
}
