/*
 * Stores the chat channel list as one JSON string under a single preferences key. Reading parses
 * it back and gives an empty list when the key is absent, empty or unparsable. Saving null clears
 * the key.
 */
package com.dalteria.core.stored.my_channels;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.system.SharedPreferencesWrapper;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's chat channels as a JSON list in the shared preferences. This is a different
 * list from the followed channels (Constant.MY_CHANNEL_LIST).
 */
public class MyChannelsStoreImpl implements MyChannelsStore {

    private static final String MY_CHANNELS_KEY = "dalteria.chat.my.channels.list";

    private final SharedPreferencesWrapper sharedPreferencesWrapper;

    public MyChannelsStoreImpl(Context context, SharedPreferencesWrapper sharedPreferencesWrapper) {
        this.sharedPreferencesWrapper = sharedPreferencesWrapper;
    }

    @Override
    public List<Channel> getMyChannels() {
        String json = sharedPreferencesWrapper.getString(MY_CHANNELS_KEY);
        // An empty or missing string skips parsing.
        if (StringUtils.hasLength(json)) {
            List<Channel> channels = ObjectUtil.convertToObject(new TypeReference<List<Channel>>() {
            }, json);
            // A null result from the converter falls through to a new empty list.
            if (channels != null) {
                return channels;
            }
        }
        return new ArrayList<>();
    }

    @Override
    public void saveMyChannels(List<Channel> channels) {
        // Null is treated as "forget the list", which removes the key rather than storing the JSON
        // null.
        if (channels == null) {
            clean();
            return;
        }
        // The whole list is rewritten each save, so it replaces rather than merges with what was
        // stored.
        sharedPreferencesWrapper.putString(MY_CHANNELS_KEY, ObjectUtil.convertToString(channels));
    }

    @Override
    public void clean() {
        sharedPreferencesWrapper.remove(MY_CHANNELS_KEY);
    }
}
