package com.dalteria.core.stored.my_channels;

import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

/**
 * The channels the user can chat for (the CanChat channels with chat enabled), kept on the device
 * between starts.
 */
public interface MyChannelsStore {

    /**
     * Never null: an empty list when nothing is stored.
     */
    List<Channel> getMyChannels();

    /**
     * This replaces the whole stored list. Null clears it, like clean().
     */
    void saveMyChannels(List<Channel> channels);

    void clean();
}
