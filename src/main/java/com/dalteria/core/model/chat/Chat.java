package com.dalteria.core.model.chat;

/**
 * One chat message, a Firestore document of a "thread" collection. The timestamp is in Unix
 * seconds; sender and receiver are "user" or "channel".
 */
public class Chat {

    private String sender;
    private String receiver;
    private String message;
    /**
     * Seconds, not milliseconds: multiply by 1000 before passing it to millisecond APIs such as
     * Date.
     */
    private long timestamp;

    /**
     * Firestore's toObject needs this public no-argument constructor and maps the getter and
     * setter names to the document's fields.
     */
    public Chat() {
    }

    public Chat(String sender, String receiver, String message, long timestamp) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
