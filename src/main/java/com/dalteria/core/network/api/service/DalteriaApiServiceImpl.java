/*
 * Implements the service interface by delegating to a Retrofit proxy of DalteriaApi, created once
 * in the constructor and used by every call. Most methods pass their arguments straight through.
 * Others first pack them into request models (login, registration, password change, comment, like,
 * geofence activity) or join a Constant URL prefix with an id to form the request path. The social
 * registrations and the password calls then retype the Retrofit response through the private
 * helpers at the end, which keep the status and the error body. Nothing here subscribes, so a
 * request is sent only when the caller subscribes to the returned Single.
 */
package com.dalteria.core.network.api.service;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteria.core.configuration.Constant;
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
import com.dalteria.core.model.requests.ChangePasswordModel;
import com.dalteria.core.model.requests.LoginModel;
import com.dalteria.core.model.requests.RegistrationModel;
import com.dalteria.core.model.requests.comments.CreateCommentModel;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.model.requests.facebook.FbRegistrationModel;
import com.dalteria.core.model.requests.geofencing.UserActivitiesModel;
import com.dalteria.core.model.requests.LikeModel;
import com.dalteria.core.model.requests.twitter.TwRegistrationModel;
import com.dalteria.core.network.RestService;
import com.dalteria.core.network.api.interfaces.DalteriaApi;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * DalteriaApiService over the Retrofit DalteriaApi: builds the request models and the id-bearing
 * paths (Constant URL_* prefix + id) and passes the responses through.
 */
public class DalteriaApiServiceImpl implements DalteriaApiService {

    /**
     * Name of the channel-subscription preference that switches the channel's pushes on and off.
     */
    private static final String PUSH_NOTIFICATIONS_PREFERENCE = "AllowPushNotifications";

    /**
     * Proxy built from the RestService passed in; its base URL, client and converters come from
     * that service.
     */
    private final DalteriaApi dalteriaApi;

    public DalteriaApiServiceImpl(RestService restService) {
        // Building the proxy once here means every call reuses the same Retrofit interface
        // implementation.
        this.dalteriaApi = restService.createRestService(DalteriaApi.class);
    }

    @Override
    public Single<Response<Object>> startupCheck() {
        return dalteriaApi.startupCheck();
    }

    @Override
    public Single<Response<LoginResponse>> authentication(String username, String password) {
        return dalteriaApi.authentication(new LoginModel(username, password));
    }

    @Override
    public Single<Response<LoginResponse>> facebookAuthentication(Profile profile, AccessToken accessToken) {
        // The id comes from facebookUserId, which may fall back to the profile; the token string
        // is always read from the access token.
        return dalteriaApi.facebookAuthentication(facebookUserId(profile, accessToken), accessToken.getToken());
    }

    @Override
    public Single<Response<RegistrationResponse>> facebookRegistration(Profile profile, AccessToken accessToken, FbAdditionalUserDataField additionalUserDataField) {
        // The model is filled field by field because the profile and the extra user data may each
        // be missing.
        FbRegistrationModel model = new FbRegistrationModel();
        model.setFacebookUserId(facebookUserId(profile, accessToken));
        model.setFacebookAccessToken(accessToken.getToken());
        // Without a profile, only the id and token are sent, and the name fields stay unset.
        if (profile != null) {
            model.setFacebookUsername(profile.getName());
            model.setFirstname(profile.getFirstName());
            model.setLastname(profile.getLastName());
        }
        // The email is known only when the extra user data was collected, so it may be absent from
        // the request.
        if (additionalUserDataField != null) {
            model.setEmail(additionalUserDataField.getEmail());
        }
        // The API answers a RegistrationResponse subclass, which is mapped to the declared type.
        return dalteriaApi.facebookRegistration(model).map(DalteriaApiServiceImpl::asRegistrationResponse);
    }

    @Override
    public Single<Response<LoginResponse>> twitterAuthentication(TwitterSession twitterSession) {
        // Only the OAuth token and secret are sent; user id and screen name are needed only by
        // registration.
        return dalteriaApi.twitterAuthentication(twitterSession.getAuthToken().token, twitterSession.getAuthToken().secret);
    }

    @Override
    public Single<Response<RegistrationResponse>> twitterRegistration(TwitterSession twitterSession) {
        TwRegistrationModel model = new TwRegistrationModel();
        model.setOauth_Token(twitterSession.getAuthToken().token);
        model.setOauth_Token_Secret(twitterSession.getAuthToken().secret);
        model.setUser_Id(twitterSession.getUserId());
        model.setScreen_Name(twitterSession.getUserName());
        // A Twitter session carries no real name, so the screen name stands in for it.
        model.setFirstname(twitterSession.getUserName());
        // An empty last name is sent rather than leaving the field unset.
        model.setLastname("");
        return dalteriaApi.twitterRegistration(model).map(DalteriaApiServiceImpl::asRegistrationResponse);
    }

    @Override
    public Single<Response<RegistrationResponse>> registration(String firstname, String lastname, String email, String username, String password, String language) {
        return dalteriaApi.registration(new RegistrationModel(firstname, lastname, email, username, password, language));
    }

    @Override
    public Single<Response<Void>> recoveryPassword(String email, String username, String language) {
        // The body is dropped, so callers read only the status code or the error body.
        return dalteriaApi.recoveryPassword(email, username, language).map(DalteriaApiServiceImpl::withoutBody);
    }

    @Override
    public Single<Response<Void>> changePassword(String oldPassword, String newPassword) {
        return dalteriaApi.changePassword(new ChangePasswordModel(oldPassword, newPassword)).map(DalteriaApiServiceImpl::withoutBody);
    }

    @Override
    public Single<Response<UserProfileResponse>> getProfile() {
        return dalteriaApi.getProfile();
    }

    @Override
    public Single<Response<UserProfileResponse>> updateProfile(UpdateUserProfile updateUserProfile) {
        return dalteriaApi.updateProfile(updateUserProfile);
    }

    @Override
    public Single<Response<FirebaseTokenResponse>> getFirebaseToken() {
        return dalteriaApi.getFirebaseToken();
    }

    @Override
    public Single<Response<ChannelListResponse>> searchChannel(Integer categoryId, double latitude, double longitude, int radius, int limit, int offset, String searchString) {
        return dalteriaApi.searchChannels(categoryId, latitude, longitude, radius, limit, offset, searchString);
    }

    @Override
    public Single<Response<CategoryResponse>> getChannelCategories() {
        return dalteriaApi.getChannelCategories();
    }

    @Override
    public Single<Response<ChannelDetailResponse>> getChannelDetail(int channelId) {
        // The id is appended directly to the prefix: channel 12 gives URL_CHANNEL_DETAIL_SERVICE +
        // "12".
        return dalteriaApi.getChannelDetail(Constant.URL_CHANNEL_DETAIL_SERVICE + channelId);
    }

    @Override
    public Single<Response<InsertionsResponse>> getChannelInsertions(int channelId) {
        return dalteriaApi.getChannelInsertions(channelId);
    }

    @Override
    public Single<Response<ChannelLinkedResponse>> getRelatedChannels(int channelId) {
        return dalteriaApi.getRelatedChannels(channelId);
    }

    @Override
    public Single<Response<ChannelListResponse>> getSuggestedChannels(double latitude, double longitude) {
        return dalteriaApi.getSuggestedChannels(latitude, longitude);
    }

    @Override
    public Single<Response<Object>> deleteSuggestedChannel(int channelId) {
        // Unlike the other id paths, a "/" is inserted here: channel 7 gives
        // URL_SUGGESTED_CHANNELS_SERVICE + "/7".
        return dalteriaApi.deleteSuggestedChannel(Constant.URL_SUGGESTED_CHANNELS_SERVICE + "/" + channelId);
    }

    @Override
    public Single<Response<ChannelListResponse>> getChannelsCanChat() {
        return dalteriaApi.getChannelsCanChat();
    }

    @Override
    public Single<Response<MyChannelResponse>> getMyChannels() {
        return dalteriaApi.getMyChannels();
    }

    @Override
    public Single<Response<ChannelSubscriptionResponse>> subscribeChannel(int channelId) {
        return dalteriaApi.subscribeChannel(channelId);
    }

    @Override
    public Single<Response<Object>> unsubscribeChannel(int subscriptionId) {
        // The path takes the subscription id returned by subscribeChannel, not the channel id.
        return dalteriaApi.unsubscribeChannel(Constant.URL_CHANNEL_UNSUBSCRIBE_SERVICE + subscriptionId);
    }

    @Override
    public Single<Response<PreferenceResponse>> getChannelPreferences(int channelId) {
        return dalteriaApi.getChannelPreferences(Constant.URL_CHANNEL_PREFERENCES_SERVICE + channelId);
    }

    @Override
    public Single<Response<Object>> updateChannelPreferences(int channelId, String value) {
        // Only the push-notification preference can be set through this method; value is sent as
        // given.
        return dalteriaApi.updateChannelPreferences(Constant.URL_CHANNEL_PREFERENCES_SERVICE + channelId, PUSH_NOTIFICATIONS_PREFERENCE, value);
    }

    @Override
    public Single<Response<InsertionsResponse>> getInsertions(int limit, int offset) {
        return dalteriaApi.getInsertions(limit, offset);
    }

    @Override
    public Single<Response<InsertionsResponse>> getAdvInsertions() {
        return dalteriaApi.getAdvInsertions();
    }

    @Override
    public Single<Response<InsertionDetailResponse>> getInsertionDetail(int insertionId, int channelId) {
        // The channel id is only a hint for the server; 0 means it is not known.
        String url = Constant.URL_INSERTIONS_DETAIL_SERVICE + insertionId;
        // Channel 0 skips the query: insertion 5 with channel 0 gives prefix + "5", and with
        // channel 12 it gives prefix + "5?channelId=12".
        if (channelId != 0) {
            url += "?channelId=" + channelId;
        }
        return dalteriaApi.getInsertionDetail(url);
    }

    @Override
    public Single<Response<Object>> likeInsertion(int insertionId, boolean status) {
        return dalteriaApi.likeInsertion(new LikeModel(insertionId, status));
    }

    @Override
    public Single<Response<CommentStatusResponse>> commentStatus(int channelId) {
        return dalteriaApi.commentStatus(Constant.URL_COMMENT_STATUS_SERVICE + channelId);
    }

    @Override
    public Single<Response<CommentsInsertionsResponse>> getInsertionComments(int insertionId) {
        return dalteriaApi.getInsertionComments(Constant.URL_COMMENTS_INSERTION_SERVICE + insertionId);
    }

    @Override
    public Single<Response<CommentSendResponse>> sendComment(int insertionId, String text) {
        // The comment model is built here so callers pass only the insertion id and the text.
        CreateCommentModel model = new CreateCommentModel();
        model.setInsertionId(insertionId);
        model.setText(text);
        return dalteriaApi.sendComment(model);
    }

    @Override
    public Single<Response<Object>> deleteComment(int commentId) {
        return dalteriaApi.deleteComment(Constant.URL_COMMENTS_SERVICE + commentId);
    }

    @Override
    public Single<Response<RegionResponse>> regionMonitoring(double latitude, double longitude, int downloadLimit) {
        return dalteriaApi.regionMonitoring(latitude, longitude, downloadLimit);
    }

    @Override
    public Single<Response<Object>> monitoringUserActivities(int geofenceId, String activity) {
        // The geofence id and the activity string are wrapped in one request body.
        UserActivitiesModel model = new UserActivitiesModel();
        model.setGeofenceId(geofenceId);
        model.setActivity(activity);
        return dalteriaApi.monitoringUserActivities(model);
    }

    /**
     * The Facebook user id comes from the token; the profile's id is the fallback.
     */
    private static String facebookUserId(Profile profile, AccessToken accessToken) {
        // The token's user id is tried first.
        String userId = accessToken.getUserId();
        // A null or empty token id with a profile present gives the profile's id. If there is no
        // profile, the token value is returned as is, even when empty.
        if ((userId == null || userId.isEmpty()) && profile != null) {
            userId = profile.getId();
        }
        return userId;
    }

    /**
     * Fb/TwRegistrationResponse are RegistrationResponse subclasses; this retypes the response
     * and keeps its status, headers and error body.
     */
    private static Response<RegistrationResponse> asRegistrationResponse(Response<? extends RegistrationResponse> response) {
        // Response.success and Response.error each check the raw response's status, so the branch
        // must follow isSuccessful.
        if (response.isSuccessful()) {
            // The cast only widens the body to the declared type. Passing raw keeps the code and
            // headers.
            return Response.success((RegistrationResponse) response.body(), response.raw());
        }
        // The error body is handed over unread, so callers can still parse the server's error.
        return Response.error(response.errorBody(), response.raw());
    }

    /**
     * Drops the body of a response whose callers read only the status; an error body is kept.
     */
    private static Response<Void> withoutBody(Response<Object> response) {
        // Same branching as asRegistrationResponse: Retrofit rejects success() on a non-2xx raw
        // response and error() on a 2xx one.
        if (response.isSuccessful()) {
            // A 2xx answer becomes a Response with a null body and the original raw status.
            return Response.success((Void) null, response.raw());
        }
        return Response.error(response.errorBody(), response.raw());
    }
}
