/*
 * Adapts each ChannelManager call to a single request on the API service and unwraps the Retrofit
 * Response inside flatMap. Every method uses the same mapping: a 2xx reply emits the payload,
 * sometimes only if a body or field is also non-null. HTTP 412 becomes
 * AppManager.PreconFailedException, and any other reply becomes an HttpException wrapping the
 * response. Transport failures from the service Single pass through flatMap untouched. The only
 * state is the injected service, so calls are independent of each other and need no particular
 * order.
 */
package com.dalteria.core.domain.impl;

import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.channel.CategoryResponse;
import com.dalteria.core.dto.channel.ChannelDetailResponse;
import com.dalteria.core.dto.channel.ChannelLinked;
import com.dalteria.core.dto.channel.ChannelLinkedResponse;
import com.dalteria.core.dto.channel.ChannelListResponse;
import com.dalteria.core.dto.channel.ChannelSubscriptionResponse;
import com.dalteria.core.dto.channel.MyChannelResponse;
import com.dalteria.core.dto.comments.CommentSendResponse;
import com.dalteria.core.dto.comments.CommentStatusResponse;
import com.dalteria.core.dto.insertions.Category;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.insertions.InsertionsResponse;
import com.dalteria.core.dto.preferences.Preference;
import com.dalteria.core.dto.preferences.PreferenceResponse;
import com.dalteria.core.dto.registration.EntityIdentifier;
import com.dalteria.core.network.api.service.DalteriaApiService;

import io.reactivex.Single;

import java.util.List;

import retrofit2.HttpException;

public class ChannelManagerImpl implements ChannelManager {

    private DalteriaApiService dalteriaApiService;

    public ChannelManagerImpl (DalteriaApiService dalteriaApiService) {
        this.dalteriaApiService = dalteriaApiService;
    }


    /**
     * Forwards all seven arguments unchanged. The ChannelManager defaults (radius 1000, limit 20,
     * offset 0) take effect only if the caller passes them.
     */
    @Override
    public Single<List<Channel>> searchChannels (Integer categoryId,
                                                 double latitude, double longitude,
                                                 int radius, int limit, int offset,
                                                 String keyWord) {
        return dalteriaApiService
                .searchChannel(categoryId, latitude, longitude, radius, limit, offset, keyWord)
                .flatMap(response -> {
                    // Requires a 2xx reply with a body. For example, a 200 whose channel list has
                    // size 0 fails with ChannelsNoContentException, while a list of size 3 emits
                    // those three channels.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getChannels().size() == 0) {
                            return Single.error(new ChannelsNoContentException());
                        }
                        return Single.just(response.body().getChannels());
                    }
                    // This failure branch is shared by every method below. A 412 maps to
                    // PreconFailedException, and codes such as 404 or 500 map to
                    // HttpException(response).
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Category>> getCategories() {
        return dalteriaApiService
                .getChannelCategories()
                .flatMap(response -> {
                    // If the reply is 2xx but the body is null, control falls to the ternary
                    // below. Since 200 is not 412, the caller then gets an HttpException even
                    // though the status was successful.
                    if (response.isSuccessful() && response.body() != null) {
                        // The category list comes from the body's getChannels() accessor.
                        return Single.just(response.body().getChannels());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Channel>> getMyChannels() {
        return dalteriaApiService
                .getMyChannels()
                .flatMap(response -> {
                    if (response.isSuccessful() && response.body() != null) {
                        // Unlike searchChannels, this method emits an empty list as it is rather
                        // than turning it into an error.
                        return Single.just(response.body().getChannels());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<EntityIdentifier> sendComment(int insertionId, String comment) {
        return dalteriaApiService
                .sendComment(insertionId, comment)
                .flatMap(response -> {
                    if (response.isSuccessful() && response.body() != null) {
                        // Emits the EntityIdentifier returned by the body's getData().
                        return Single.just(response.body().getData());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> deleteComment(int id) {
        return dalteriaApiService
                .deleteComment(id)
                .flatMap(response -> {
                    // Only the status is checked and the body is never read, so any 2xx, including
                    // 204 with no body, emits true.
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Preference>> getChannelPreferences(int channelId) {
        return dalteriaApiService
                .getChannelPreferences(channelId)
                .flatMap(response -> {
                    if (response.isSuccessful() && response.body() != null) {
                        // Emits the preference list. A null body leads to an HttpException through
                        // the shared failure branch.
                        return Single.just(response.body().getPreferences());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> updateChannelPreferences(int id, String preferences) {
        // The preferences string is sent to the service as given. As with deleteComment, only the
        // status decides the result.
        return dalteriaApiService
                .updateChannelPreferences(id, preferences)
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<EntityIdentifier> subscribeChannel(int id) {
        return dalteriaApiService
                .subscribeChannel(id)
                .flatMap(response -> {
                    // Checks only the status, then emits the EntityIdentifier that the body's
                    // getId() returns.
                    if (response.isSuccessful()) {
                        return Single.just(response.body().getId());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> unsubscribeChannel(int id) {
        return dalteriaApiService
                .unsubscribeChannel(id)
                .flatMap(response -> {
                    // Uses the same status-only check as deleteComment, so any 2xx emits true.
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> commentStatus(int insertionId) {
        return dalteriaApiService
                .commentStatus(insertionId)
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        // The status arrives as a string, and only the exact text "true" gives
                        // true. Values such as "TRUE", "1" or "false" all emit false.
                        return response.body().getCommentsStatus().getStatus().equals("true") ? Single.just(true) : Single.just(false);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Channel> getChannelDetail(int id) {
        return dalteriaApiService
                .getChannelDetail(id)
                .flatMap(response -> {
                    // Requires a non-null channel in the body. A 2xx without one goes to the
                    // failure branch and surfaces as an HttpException.
                    if (response.isSuccessful() && response.body().getChannel() != null) {
                        return Single.just(response.body().getChannel());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Insertion>> getChannelInsertions(int id) {
        return dalteriaApiService
                .getChannelInsertions(id)
                .flatMap(response -> {
                    // A null insertion list is treated like a failed call, while an empty list is
                    // emitted as an empty list.
                    if (response.isSuccessful() && response.body().getInsertions() != null) {
                        return Single.just(response.body().getInsertions());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<ChannelLinked> getRelatedChannels(int id) {
        return dalteriaApiService
                .getRelatedChannels(id)
                .flatMap(response -> {
                    // Emits the single ChannelLinked object from the body, not a list.
                    if (response.isSuccessful() && response.body().getLinkedChannels() != null) {
                        return Single.just(response.body().getLinkedChannels());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<Boolean> deleteSuggestedChannel(int channelId) {
        return dalteriaApiService
                .deleteSuggestedChannel(channelId)
                .flatMap(response -> {
                    // Uses the same status-only check as deleteComment.
                    if (response.isSuccessful()) {
                        return Single.just(true);
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    /**
     * The coordinates are forwarded as given. Unlike searchChannels, this call sends no radius,
     * limit or offset.
     */
    @Override
    public Single<List<Channel>> getSuggestedChannels(double latitude, double longitude) {
        return dalteriaApiService
                .getSuggestedChannels(latitude, longitude)
                .flatMap(response -> {
                    // A null channel list fails with an HttpException, while an empty list is
                    // emitted as it is.
                    if (response.isSuccessful() && response.body().getChannels() != null) {
                        return Single.just(response.body().getChannels());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }

    @Override
    public Single<List<Channel>> getChannelsCanChat() {
        return dalteriaApiService
                .getChannelsCanChat()
                .flatMap(response -> {
                    // Follows the same null-list rule as getSuggestedChannels, but the request
                    // carries no arguments.
                    if (response.isSuccessful() && response.body().getChannels() != null) {
                        return Single.just(response.body().getChannels());
                    }
                    return response.code() == 412 ? Single.error(new AppManager.PreconFailedException()) : Single.error(new HttpException(response));
                });
    }
}
