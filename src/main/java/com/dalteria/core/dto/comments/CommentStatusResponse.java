package com.dalteria.core.dto.comments;

import com.google.gson.annotations.SerializedName;

/**
 * Response of GET comments/status/{channelId}: whether the channel accepts comments, as the string
 * "true" or "false" in data.status.
 */
public class CommentStatusResponse {

    private Integer Code;
    private String Description;
    private Boolean IsSuccess;

    /**
     * Maps the key "data" onto this field; the Java name can change, the key cannot.
     */
    @SerializedName("data")
    private CommentsStatus commentsStatus;

    /**
     * The flag starts false and becomes true only when the payload is set through the setter.
     */
    public CommentStatusResponse() {
        this.IsSuccess = false;
    }

    public CommentsStatus getCommentsStatus() {
        return commentsStatus;
    }

    /**
     * Gson sets fields directly, so parsing skips this setter and leaves IsSuccess as the JSON
     * gives it, or false.
     */
    public void setCommentsStatus(CommentsStatus commentsStatus) {
        this.commentsStatus = commentsStatus;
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

    /**
     * The "data" object: status is "true" when comments are allowed.
     */
    public static class CommentsStatus {

        /**
         * Boolean.parseBoolean ignores case and gives false for null or any other text, so a
         * missing status reads as comments closed.
         */
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
