package com.dalteria.core.model.requests;

/**
 * Body of POST likes/insertions/. status is the user's like state as shown before the tap: true
 * removes the user's like, false adds it.
 */
public class LikeModel {

    private int insertionId;
    /**
     * Send the state shown before the tap; sending the new state would do the opposite.
     */
    private boolean status;

    public LikeModel() {
    }

    public LikeModel(int insertionId, boolean status) {
        this.insertionId = insertionId;
        this.status = status;
    }

    public int getInsertionId() {
        return insertionId;
    }

    public void setInsertionId(int insertionId) {
        this.insertionId = insertionId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
