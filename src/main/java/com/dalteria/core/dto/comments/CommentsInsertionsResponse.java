package com.dalteria.core.dto.comments;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of GET comments/insertions/{id}: the comments of one insertion under "data".
 */
public class CommentsInsertionsResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * Stays null when "data" is absent; an empty JSON array gives an empty list instead.
     */
    @SerializedName("data")
    private List<Comment> comment;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public CommentsInsertionsResponse() {
        this.IsSuccess = false;
    }

    public List<Comment> getComment() {
        return comment;
    }

    /**
     * Gson never calls this setter, so a parsed IsSuccess comes from the JSON or stays false.
     */
    public void setComment(List<Comment> comment) {
        this.comment = comment;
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
