package com.dalteria.core.network.api.service;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteria.core.dto.authentication.FirebaseTokenResponse;
import com.dalteria.core.dto.authentication.LoginResponse;
import com.dalteria.core.dto.channel.CategoryResponse;
import com.dalteria.core.dto.channel.ChannelDetailResponse;
import com.dalteria.core.dto.channel.ChannelLinkedResponse;
import com.dalteria.core.dto.channel.ChannelListResponse;
import com.dalteria.core.dto.channel.ChannelSubscriptionResponse;
import com.dalteria.core.dto.channel.MyChannelResponse;
import com.dalteria.core.dto.comments.CommentSendResponse;
import com.dalteria.core.dto.comments.CommentStatusResponse;
import com.dalteria.core.dto.comments.CommentsInsertionsResponse;
import com.dalteria.core.dto.geofence.RegionResponse;
import com.dalteria.core.dto.insertions.InsertionDetailResponse;
import com.dalteria.core.dto.insertions.InsertionsResponse;
import com.dalteria.core.dto.preferences.PreferenceResponse;
import com.dalteria.core.dto.registration.RegistrationResponse;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfileResponse;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * The Dalteria backend as the managers see it: ids and plain values in, the raw Retrofit response
 * out. Implementations build the request bodies and the id-bearing paths themselves.
 */
public interface DalteriaApiService {

    /**
     * Results are wrapped in Response, so an HTTP error still completes the Single, with
     * isSuccessful() false and a null body; only network or conversion failures reach onError.
     */
    Single<Response<Object>> startupCheck();

    Single<Response<LoginResponse>> authentication(String username, String password);

    Single<Response<LoginResponse>> facebookAuthentication(Profile profile, AccessToken accessToken);

    Single<Response<RegistrationResponse>> facebookRegistration(Profile profile, AccessToken accessToken, FbAdditionalUserDataField additionalUserDataField);

    Single<Response<LoginResponse>> twitterAuthentication(TwitterSession twitterSession);

    Single<Response<RegistrationResponse>> twitterRegistration(TwitterSession twitterSession);

    /**
     * Creates an own account; the language is the device language code.
     */
    Single<Response<RegistrationResponse>> registration(String firstname, String lastname, String email, String username, String password, String language);

    /**
     * Asks for a password-recovery e-mail for the account with that e-mail or username.
     */
    Single<Response<Void>> recoveryPassword(String email, String username, String language);

    /**
     * Void: only the status code carries the outcome, and the body is always null.
     */
    Single<Response<Void>> changePassword(String oldPassword, String newPassword);

    Single<Response<UserProfileResponse>> getProfile();

    Single<Response<UserProfileResponse>> updateProfile(UpdateUserProfile updateUserProfile);

    Single<Response<FirebaseTokenResponse>> getFirebaseToken();

    /**
     * Channels near a point; a null category or search string is left out of the query.
     */
    Single<Response<ChannelListResponse>> searchChannel(Integer categoryId, double latitude, double longitude, int radius, int limit, int offset, String searchString);

    Single<Response<CategoryResponse>> getChannelCategories();

    Single<Response<ChannelDetailResponse>> getChannelDetail(int channelId);

    Single<Response<InsertionsResponse>> getChannelInsertions(int channelId);

    Single<Response<ChannelLinkedResponse>> getRelatedChannels(int channelId);

    Single<Response<ChannelListResponse>> getSuggestedChannels(double latitude, double longitude);

    /**
     * The body comes back untyped; the status code tells whether it worked.
     */
    Single<Response<Object>> deleteSuggestedChannel(int channelId);

    Single<Response<ChannelListResponse>> getChannelsCanChat();

    Single<Response<MyChannelResponse>> getMyChannels();

    Single<Response<ChannelSubscriptionResponse>> subscribeChannel(int channelId);

    /**
     * Takes the subscription's id, not the channel's.
     */
    Single<Response<Object>> unsubscribeChannel(int subscriptionId);

    Single<Response<PreferenceResponse>> getChannelPreferences(int channelId);

    /**
     * Sets the channel's AllowPushNotifications preference to the given value ("True"/"False").
     */
    Single<Response<Object>> updateChannelPreferences(int channelId, String value);

    Single<Response<InsertionsResponse>> getInsertions(int limit, int offset);

    Single<Response<InsertionsResponse>> getAdvInsertions();

    /**
     * Needs both the insertion's id and its channel's id.
     */
    Single<Response<InsertionDetailResponse>> getInsertionDetail(int insertionId, int channelId);

    /**
     * @param status the user's like state before the tap: true removes the like, false adds it
     */
    Single<Response<Object>> likeInsertion(int insertionId, boolean status);

    Single<Response<CommentStatusResponse>> commentStatus(int channelId);

    Single<Response<CommentsInsertionsResponse>> getInsertionComments(int insertionId);

    Single<Response<CommentSendResponse>> sendComment(int insertionId, String text);

    Single<Response<Object>> deleteComment(int commentId);

    Single<Response<RegionResponse>> regionMonitoring(double latitude, double longitude, int downloadLimit);

    /**
     * Reports that the user entered or left a geofence ("Entering" / "Leaving").
     */
    Single<Response<Object>> monitoringUserActivities(int geofenceId, String activity);
}
