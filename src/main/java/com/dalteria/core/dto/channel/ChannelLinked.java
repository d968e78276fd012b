package com.dalteria.core.dto.channel;

import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

/**
 * The "data" object of ChannelLinkedResponse: the channels linked to a channel.
 */
public class ChannelLinked {

    /**
     * Null when "data" carried no linked channels field.
     */
    private List<Channel> linkedChannels;

    public ChannelLinked() {
    }

    public List<Channel> getLinkedChannels() {
        return linkedChannels;
    }

    public void setLinkedChannels(List<Channel> linkedChannels) {
        this.linkedChannels = linkedChannels;
    }
}
