package com.dalteria.core.model.chat;

import com.dalteria.core.dto.insertions.Channel;

/**
 * A chat of the user with one channel, with its last message (timestamp in Unix seconds).
 */
public class Thread {

    /**
     * In this package the class name hides java.lang.Thread, which then needs its full name.
     */
    private Channel channel;
    private String lastMessage;
    /**
     * Boxed, so it can be null; unboxing a null into a long throws.
     */
    private Long lastTimestamp;

    public Thread() {
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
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
