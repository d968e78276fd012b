package com.dalteria.core.model.chat;

/**
 * A chat of a channel with one user, with its last message (timestamp in Unix seconds).
 */
public class UserThread {

    /**
     * Same shape as Thread seen from the channel: the other side is a user, not a channel.
     */
    private UserForChat userForChat;
    private String lastMessage;
    /**
     * Boxed, so it can be null; unboxing a null into a long throws.
     */
    private Long lastTimestamp;

    public UserThread() {
    }

    public UserForChat getUserForChat() {
        return userForChat;
    }

    public void setUserForChat(UserForChat userForChat) {
        this.userForChat = userForChat;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(Long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }
}
