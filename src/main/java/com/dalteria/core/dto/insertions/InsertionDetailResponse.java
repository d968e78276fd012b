package com.dalteria.core.dto.insertions;

import com.google.gson.annotations.SerializedName;

/**
 * Response of GET insertions/{id}: one insertion under "data" (a single object, not a list).
 */
public class InsertionDetailResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * A single object: if the server sent an array under "data", Gson would throw a
     * JsonSyntaxException.
     */
    @SerializedName("data")
    private Insertion insertions;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public InsertionDetailResponse() {
        this.IsSuccess = false;
    }

    public Insertion getInsertions() {
        return insertions;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
     */
    public void setInsertions(Insertion insertions) {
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
