/*
 * Declares the channel operations as RxJava Singles: search, categories, subscriptions, comments,
 * preferences, suggestions and related channels. Each call completes once, with either a value or
 * an error.
 */
package com.dalteria.core.domain;

import com.dalteria.core.dto.channel.ChannelLinked;
import com.dalteria.core.dto.insertions.Category;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.preferences.Preference;
import com.dalteria.core.dto.registration.EntityIdentifier;

import io.reactivex.Single;

import java.util.List;

public interface ChannelManager {

    /**
     * These are defaults that callers can pass to searchChannels. ChannelManagerImpl forwards
     * whatever it is given and never substitutes these values.
     */
    int DEFAULT_RADIUS = 1000;
    int DEFAULT_LIMIT = 20;
    int DEFAULT_OFFSET = 0;

    /**
     * categoryId is boxed, so it may be null. The implementation forwards it to the service
     * unchanged, together with the other six arguments.
     */
    Single<List<Channel>> searchChannels (Integer categoryId, double latitude, double longitude,
                                          int radius, int limit, int offset, String keyWord);

    Single<List<Category>> getCategories ();

    Single<List<Channel>> getMyChannels ();

    Single<EntityIdentifier> sendComment (int insertionId, String comment);

    Single<Boolean> deleteComment (int id);

    Single<Boolean> updateChannelPreferences (int id, String preferences);

    Single<List<Preference>> getChannelPreferences (int channelId);

    Single<EntityIdentifier> subscribeChannel (int id);

    Single<Boolean> unsubscribeChannel (int id);

    Single<Boolean> commentStatus (int insertionId);

    Single<Channel> getChannelDetail (int id);

    Single<List<Insertion>> getChannelInsertions (int id);

    Single<ChannelLinked> getRelatedChannels (int id);

    Single<Boolean> deleteSuggestedChannel (int channelId);

    Single<List<Channel>> getSuggestedChannels (double latitude, double longitude);

    Single<List<Channel>> getChannelsCanChat ();

    /**
     * ChannelManagerImpl.searchChannels raises this when a successful reply lists zero channels,
     * so an empty search arrives as an error rather than as an empty list.
     */
    class ChannelsNoContentException extends RuntimeException {
    }

}
