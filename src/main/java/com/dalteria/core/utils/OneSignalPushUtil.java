package com.dalteria.core.utils;

import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps the OneSignal tags that target pushes at this device: one "channel_&lt;id&gt;" tag per
 * channel whose pushes the user wants, and the profile tags (user id, gender, birth year, city).
 */
public class OneSignalPushUtil {

    /**
     * Every channel tag starts with this prefix; channelTags relies on it to tell channel tags
     * from profile tags.
     */
    static final String CHANNEL_TAG_PREFIX = "channel_";
    static final String TAG_ON = "1";

    /**
     * Channel 12 gives the tag "channel_12" with the value "1".
     */
    public static void ChannelSubscription(int channelId) {
        OneSignal.sendTag(channelTag(channelId), TAG_ON);
    }

    public static void ChannelUnSubscribe(int channelId) {
        OneSignal.deleteTag(channelTag(channelId));
    }

    /**
     * Tags the given channels and removes the channel tags of channels no longer in the list.
     */
    public static void Subscribe(List<Channel> channels) {
        // Null channels are skipped and duplicates collapse into one tag; a null or empty list
        // leaves wanted empty, so every channel tag is removed.
        final Set<String> wanted = new HashSet<>();
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel != null) {
                    wanted.add(channelTag(channel.getId()));
                }
            }
        }
        for (String tag : wanted) {
            OneSignal.sendTag(tag, TAG_ON);
        }
        // getTags answers later through the callback. Tags just sent are in wanted, so they are
        // kept even if the answer already lists them.
        OneSignal.getTags(tags -> {
            for (String tag : channelTags(tags)) {
                if (!wanted.contains(tag)) {
                    OneSignal.deleteTag(tag);
                }
            }
        });
    }

    /**
     * Removes every channel tag, e.g. at logout.
     */
    public static void UnsubscribeAllChannels() {
        OneSignal.getTags(tags -> {
            for (String tag : channelTags(tags)) {
                OneSignal.deleteTag(tag);
            }
        });
    }

    /**
     * Sends the stored profile's fields as tags; empty fields are removed.
     */
    public static void UserProfileSubscription() {
        UserProfile userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
        if (userProfile == null) {
            return;
        }
        // A null user id deletes the tag rather than sending the text "null".
        sendOrDelete("user_id", userProfile.getUserId() != null ? String.valueOf(userProfile.getUserId()) : null);
        sendOrDelete("gender", userProfile.getGender());
        sendOrDelete("birthyear", userProfile.getBirthyear());
        sendOrDelete("city", userProfile.getCity());
    }

    static String channelTag(int channelId) {
        return CHANNEL_TAG_PREFIX + channelId;
    }

    /**
     * Only keys with the channel prefix count; user_id, gender, birthyear and city never match.
     */
    private static List<String> channelTags(JSONObject tags) {
        List<String> result = new ArrayList<>();
        if (tags != null) {
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(CHANNEL_TAG_PREFIX)) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    /**
     * Null or empty values delete the tag instead of sending an empty value, so a cleared profile
     * field stops targeting.
     */
    private static void sendOrDelete(String key, String value) {
        if (StringUtils.hasLength(value)) {
            OneSignal.sendTag(key, value);
        } else {
            OneSignal.deleteTag(key);
        }
    }
}
