package com.dalteria.core.dto.geofence;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of GET geofences: the regions near a point under "data".
 */
public class RegionResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * Null when "data" is absent; an empty array gives an empty list.
     */
    @SerializedName("data")
    private List<Region> regions;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public RegionResponse() {
        this.IsSuccess = false;
    }

    public List<Region> getRegions() {
        return regions;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
     */
    public void setRegions(List<Region> regions) {
        this.regions = regions;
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
