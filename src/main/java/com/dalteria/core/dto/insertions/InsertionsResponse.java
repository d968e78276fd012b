package com.dalteria.core.dto.insertions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of the insertion lists (home feed, channel insertions, advertising) under "data".
 */
public class InsertionsResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * Null when "data" is absent; an empty array gives an empty list.
     */
    @SerializedName("data")
    private List<Insertion> insertions;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public InsertionsResponse() {
        this.IsSuccess = false;
    }

    public List<Insertion> getInsertions() {
        return insertions;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
     */
    public void setInsertions(List<Insertion> insertions) {
        this.insertions = insertions;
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
