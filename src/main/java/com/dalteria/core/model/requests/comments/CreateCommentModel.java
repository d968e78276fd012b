/*
 * Carries the insertion id and comment text for a new comment, and DalteriaApi.sendComment sends a
 * whole instance as the request body.
 */
package com.dalteria.core.model.requests.comments;

public class CreateCommentModel {
    public int    insertionId;
    public String text;

    public int getInsertionId() {
        return insertionId;
    }

    public void setInsertionId(int insertionId) {
        this.insertionId = insertionId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
