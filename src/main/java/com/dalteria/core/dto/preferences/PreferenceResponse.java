package com.dalteria.core.dto.preferences;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of GET preferences/channel-subscriptions/{id}: the preferences under "data".
 */
public class PreferenceResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * Null when "data" is absent; an empty array gives an empty list.
     */
    @SerializedName("data")
    private List<Preference> preferences;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public PreferenceResponse() {
        this.IsSuccess = false;
    }

    public List<Preference> getPreferences() {
        return preferences;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
     */
    public void setPreferences(List<Preference> preferences) {
        this.preferences = preferences;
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
