/*
 * Declares the app's calls to its server as a Retrofit interface: each method maps to one HTTP
 * request, and Retrofit generates the implementation. Every call returns Single<Response<T>>, so
 * through the RxJava adapter a non-2xx status still arrives as a successful Response to inspect,
 * and only transport failures reach onError. Requests take three shapes: fixed paths with query
 * parameters, paths the caller builds and passes through @Url, and bodies sent either as a
 * serialized model or as form fields.
 */
package com.dalteria.core.network.api.interfaces;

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
import com.dalteria.core.dto.registration.FbRegistrationResponse;
import com.dalteria.core.dto.registration.RegistrationResponse;
import com.dalteria.core.dto.registration.TwRegistrationResponse;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfileResponse;
import com.dalteria.core.model.requests.ChangePasswordModel;
import com.dalteria.core.model.requests.LoginModel;
import com.dalteria.core.model.requests.RegistrationModel;
import com.dalteria.core.model.requests.comments.CreateCommentModel;
import com.dalteria.core.model.requests.facebook.FbRegistrationModel;
import com.dalteria.core.model.requests.geofencing.UserActivitiesModel;
import com.dalteria.core.model.requests.LikeModel;
import com.dalteria.core.model.requests.twitter.TwRegistrationModel;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Dalteria REST API interface.
 * Uses Retrofit annotations for HTTP request definitions.
 */
public interface DalteriaApi {

	/**
	 * Authenticates a user with login credentials.
	 *
	 * @param loginModel user login credentials
	 * @return authentication response
	 */
	@POST("/api/v1/account/authenticate")
	Single<Response<LoginResponse>> authentication(@Body LoginModel loginModel);

	/**
	 * The model goes out as the PUT body, and the reply is typed only as Object, so callers get no
	 * typed fields from it.
	 */
	@PUT("/api/v1/account/change-password")
	Single<Response<Object>> changePassword(@Body ChangePasswordModel changePasswordModel);

	@GET
	Single<Response<CommentStatusResponse>> commentStatus(@Url String url);

	@DELETE
	Single<Response<Object>> deleteComment(@Url String url);

	/**
	 * Sent as a GET to the caller-built URL.
	 */
	@GET
	Single<Response<Object>> deleteSuggestedChannel(@Url String url);

	@GET("/api/v1/insertions/advertisement")
	Single<Response<InsertionsResponse>> getAdvInsertions();

	@GET("/api/v1/channels/categories")
	Single<Response<CategoryResponse>> getChannelCategories();

	/**
	 * The channel id for the detail lookup must already be part of the url string.
	 */
	@GET
	Single<Response<ChannelDetailResponse>> getChannelDetail(@Url String url);

	/**
	 * channelId is a nullable Integer. Retrofit drops a null query value, so null requests plain
	 * /api/v1/insertions, and 12 adds ?channelId=12.
	 */
	@GET("/api/v1/insertions")
	Single<Response<InsertionsResponse>> getChannelInsertions(@Query("channelId") Integer channelId);

	@GET
	Single<Response<PreferenceResponse>> getChannelPreferences(@Url String url);

	@GET("/api/v1/users/me/resources/bycapability/CanChat")
	Single<Response<ChannelListResponse>> getChannelsCanChat();

	@GET("/api/v1/account/getfirebasetoken")
	Single<Response<FirebaseTokenResponse>> getFirebaseToken();

	@GET
	Single<Response<CommentsInsertionsResponse>> getInsertionComments(@Url String url);

	@GET
	Single<Response<InsertionDetailResponse>> getInsertionDetail(@Url String url);

	/**
	 * This is the same path as getChannelInsertions, with different query keys. A null Integer is
	 * omitted, so getInsertions(null, 20) requests ?offset=20 and getInsertions(10, 0) sends
	 * ?limit=10&offset=0.
	 */
	@GET("/api/v1/insertions")
	Single<Response<InsertionsResponse>> getInsertions(@Query("limit") Integer limit, @Query("offset") Integer offset);

	@GET("/api/v1/channel-subscriptions/me")
	Single<Response<MyChannelResponse>> getMyChannels();

	@GET("/api/v1/users/me")
	Single<Response<UserProfileResponse>> getProfile();

	/**
	 * The same null rule applies: a null channelId sends no channelId parameter.
	 */
	@GET("/api/v1/channels/linked-channels")
	Single<Response<ChannelLinkedResponse>> getRelatedChannels(@Query("channelId") Integer channelId);

	/**
	 * Primitive doubles are always sent and are rendered with String.valueOf, so 45.5 and 9 give
	 * ?latitude=45.5&longitude=9.0.
	 */
	@GET("/api/v1/channels/suggested-channels")
	Single<Response<ChannelListResponse>> getSuggestedChannels(@Query("latitude") double latitude, @Query("longitude") double longitude);

	/**
	 * The trailing slash is sent as part of the path.
	 */
	@POST("/api/v1/likes/insertions/")
	Single<Response<Object>> likeInsertion(@Body LikeModel likeModel);

	@POST("/api/v1/geofences/user-activities")
	Single<Response<Object>> monitoringUserActivities(@Body UserActivitiesModel userActivitiesModel);

	/**
	 * downloadLimit is a primitive int, so it is always present: 0 is sent as downloadLimit=0, not
	 * omitted.
	 */
	@GET("/api/v1/geofences")
	Single<Response<RegionResponse>> regionMonitoring(@Query("latitude") double latitude, @Query("longitude") double longitude, @Query("downloadLimit") int downloadLimit);

	/**
	 * Only categoryIds and searchString can be null and left out. The five primitives are always
	 * sent, so even a search with no text carries latitude, longitude, radius, limit and offset.
	 */
	@GET("/api/v1/channels")
	Single<Response<ChannelListResponse>> searchChannels(@Query("categoryIds") Integer categoryIds, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("radius") int radius, @Query("limit") int limit, @Query("offset") int offset, @Query("searchString") String searchString);

	/**
	 * The configured converter serializes the model into the request body.
	 */
	@POST("/api/v1/comments")
	Single<Response<CommentSendResponse>> sendComment(@Body CreateCommentModel createCommentModel);

	@FormUrlEncoded
	@POST("/api/v1/channel-subscriptions")
	Single<Response<ChannelSubscriptionResponse>> subscribeChannel(@Field("channelId") int channelId);

	/**
	 * The channel to drop must be encoded in the caller's URL, since no body or field is sent.
	 */
	@DELETE
	Single<Response<Object>> unsubscribeChannel(@Url String url);

	@FormUrlEncoded
	@POST
	Single<Response<Object>> updateChannelPreferences(@Url String url, @Field("name") String name, @Field("value") String value);

	/**
	 * Unlike the other paths, this one has no leading slash, so it resolves against the base URL's
	 * path rather than the host root. The two give the same URL only when the base URL ends at the
	 * host or its path matches.
	 */
	@PUT("api/v1/users/me")
	Single<Response<UserProfileResponse>> updateProfile(@Body UpdateUserProfile updateUserProfile);

	/**
	 * Performs the startup check against the server.
	 *
	 * @return empty response
	 */
	@GET("/api/v1/startup-check")
	Single<Response<Object>> startupCheck();

	/**
	 * Requests recovery of a user's password.
	 *
	 * @param email user's email address
	 * @param username user's username
	 * @param language language code
	 */
	@FormUrlEncoded
	@POST("/api/v1/account/request-password-recovery")
	Single<Response<Object>> recoveryPassword(@Field("email") String email, @Field("username") String username, @Field("lang") String language);

	/**
	 * Registers a new user.
	 *
	 * @param registrationModel registration data
	 * @return registration response
	 */
	@POST("/api/v1/users")
	Single<Response<RegistrationResponse>> registration(@Body RegistrationModel registrationModel);

	/**
	 * Authenticates a user using Facebook credentials.
	 *
	 * @param facebookUserId Facebook user ID
	 * @param facebookAccessToken Facebook access token
	 * @return authentication response
	 */
	@FormUrlEncoded
	@POST("/api/v1/account/fb-authenticate")
	Single<Response<LoginResponse>> facebookAuthentication(@Field("FacebookUserId") String facebookUserId, @Field("FacebookAccessToken") String facebookAccessToken);

	/**
	 * Registers a new user using Facebook authentication credentials.
	 *
	 * @param facebookRegistrationModel Facebook user data
	 * @return registration response
	 */
	@POST("/api/v1/fb-users")
	Single<Response<FbRegistrationResponse>> facebookRegistration(@Body FbRegistrationModel facebookRegistrationModel);

	/**
	 * Authenticates a user using Twitter credentials.
	 *
	 * @param oAuthToken Twitter OAuth token
	 * @param oAuthTokenSecret Twitter OAuth token secret
	 * @return authentication response
	 */
	@FormUrlEncoded
	@POST("/api/v1/account/tw-authenticate")
	Single<Response<LoginResponse>> twitterAuthentication(@Field("OAuthToken") String oAuthToken, @Field("OAuthTokenSecret") String oAuthTokenSecret);

	/**
	 * Registers a new user using Twitter authentication credentials.
	 *
	 * @param twitterRegistrationModel Twitter user data
	 * @return registration response
	 */
	@POST("/api/v1/tw-users")
	Single<Response<TwRegistrationResponse>> twitterRegistration(@Body TwRegistrationModel twitterRegistrationModel);

}
