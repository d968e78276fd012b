/*
 * Collects the app's shared constants: storage keys and a preferences name, location-update
 * thresholds, dialog tags and REST endpoint paths. Fields of an interface are implicitly public,
 * static and final, so a class that implements Constant can use them unqualified, and the explicit
 * modifiers change nothing. The endpoint paths are relative, starting at /api/v1, so they must be
 * joined to a server base. Paths ending in a slash expect a further segment to be appended, while
 * paths without one are used whole.
 */
package com.dalteria.core.configuration;

public interface Constant {

    /**
     * If this is used as the preferences file name, changing it points readers at a different,
     * initially empty store, so values saved under the old name are no longer found.
     */
    public static final String  SHARED_PREFERENCES_NAME         = "com.dalteria";

    public static final String SHARED_PREFERENCES_VERSION_CODE  = "dalteria.shared.pref.version.code";

    public static final String CURRENT_USER_ACCESS_TOKEN        = "current.user.access.token";

    public static final String CURRENT_USER_PROFILE             = "current.user.profile";

    public static final String HOME                             = "home";

    public static final String INSERTIONS_DATA                  = "dalteria.insertions.list.data";

    public static final String INSERTIONS_ADV_DATA              = "dalteria.insertions.adv.list.data";

    public static final String DISCOVER_CHANNELS_LIST           = "dalteria.discover.channels.list";

    public static final String SUGGESTED_CHANNELS               = "dalteria.home.main.feed.suggested.channels";

    public static final String SUGGESTED_CHANNELS_ADV           = "dalteria.home.main.feed.suggested.channels.adv";

    public static final String MY_CHANNEL_LIST                  = "dalteria.following.channel.list";

    public static final String POSITION                          = "dalteria.sidemenu.current.position";

    public static final String WALKTHROUGH_SHOWED                = "WALKTHROUGH_SHOWED";

    public static final String HOME_UPDATE_TIMESTAMP             = "dalteria.home.list.timestamp";

    public static final String USER_ACTIVITIES_LEAVING_REGION_ID_LIST = "dalteria.user.activities.leaving.region.id";
    public static final String NOTIFICATION_COUNTER              = "dalteria.notification.counter";

    public static final String NOTIFICATION_REGION_DATA          = "dalteria.notification.channels.region.data";
    public static final String REGION_DATA                       = "dalteria.region.data.monitoring.list";
    public static final String PENALTY_DATA                      = "dalteria.penalty.data.monitoring.list";

    /**
     * Primitive and string static finals are compile-time constants that Java inlines into the
     * code using them, so a change to this 50 or to any value here only takes effect once
     * dependent classes are recompiled.
     */
    public static final int REGION_MONITORING_DOWNLOAD_LIMIT    = 50;

    public static final String GEOFENCE_IS_PENDING_API_REQUEST      = "dalteria.geofences.api.pref.request";

    /**
     * The float and long types match typical location-request parameters. A time value of 0 sets
     * no minimum interval, which leaves the 250 distance threshold as the only throttle.
     */
    public static final float MIN_DISTANCE_CHANGE_FOR_UPDATES     = 250;
    public static final long MIN_TIME_BW_UPDATES                       = 0;
    public static final String LOCATION_TAG                            = "monitoring-geofences";

    public static final String LOGIN_DIALOG_TAG             = "LoginDialogFragment";
    public static final String PERMISSION_LOCATION_DIALOG_TAG = "PermissionLocationDialogFragment";

    /**
     * This path and URL_CHANNEL_DETAIL_SERVICE differ only by the trailing slash.
     * "/api/v1/channels/" + 42 gives /api/v1/channels/42, whereas appending 42 to this path would
     * give /api/v1/channels42.
     */
    public static final String URL_CHANNELS_SERVICE                     = "/api/v1/channels";

    public static final String URL_PASSWORD_RECOVERY_SERVICE            = "/api/v1/account/request-password-recovery";

    public static final String URL_PASSWORD_CHANGE_SERVICE              = "/api/v1/account/change-password";

    /**
     * Ends in a slash, so a concatenated channel id becomes its own path segment.
     */
    public static final String URL_CHANNEL_PREFERENCES_SERVICE          = "/api/v1/preferences/channel-subscriptions/";

    public static final String URL_COMMENTS_SERVICE                     = "/api/v1/comments/";

    public static final String URL_CHANNEL_DETAIL_SERVICE               = "/api/v1/channels/";

    public static final String URL_COMMENTS_INSERTION_SERVICE           = "/api/v1/comments/insertions/";

    public static final String URL_COMMENT_STATUS_SERVICE               = "/api/v1/comments/status/";

    public static final String URL_LIKES_SERVICE                        = "/api/v1/likes/insertions/";

    public static final String URL_SUGGESTED_CHANNELS_SERVICE           = "/api/v1/channels/suggested-channels";

    /**
     * Subscribe and unsubscribe share one path, but only the unsubscribe form ends in a slash,
     * ready for an appended id. URL_CHANNEL_MY_SUBSCRIBE_SERVICE extends the same path with /me.
     */
    public static final String URL_CHANNEL_SUBSCRIBE_SERVICE            = "/api/v1/channel-subscriptions";

    public static final String URL_CHANNEL_UNSUBSCRIBE_SERVICE          = "/api/v1/channel-subscriptions/";

    public static final String URL_REGISTRATION_SERVICE                 = "/api/v1/users";

    /**
     * Registration and authentication each come in three variants (plain, fb and tw) that differ
     * only in the path.
     */
    public static final String URL_FB_REGISTRATION_SERVICE              = "/api/v1/fb-users";

    public static final String URL_TW_REGISTRATION_SERVICE              = "/api/v1/tw-users";

    public static final String URL_AUTHENTICATION_SERVICE               = "/api/v1/account/authenticate";

    public static final String URL_FB_AUTHENTICATION_SERVICE            = "/api/v1/account/fb-authenticate";

    public static final String URL_TW_AUTHENTICATION_SERVICE            = "/api/v1/account/tw-authenticate";

    /**
     * Starts with URL_CHANNEL_DETAIL_SERVICE, as do the suggested-channels and linked-channels
     * paths, so a prefix check on that constant cannot tell any of them from a channel-detail
     * path.
     */
    public static final String URL_CATEGORY_SERVICE                     = "/api/v1/channels/categories/";

    public static final String URL_INSERTIONS_SERVICE                   = "/api/v1/insertions";

    /**
     * Begins with URL_INSERTIONS_DETAIL_SERVICE, so a prefix check on the detail path also matches
     * advertisement requests.
     */
    public static final String URL_INSERTIONS_ADV_SERVICE               = "/api/v1/insertions/advertisement/";

    public static final String URL_CHANNEL_MY_SUBSCRIBE_SERVICE         = "/api/v1/channel-subscriptions/me";

    public static final String URL_RELATED_CHANNELS_SERVICE             = "/api/v1/channels/linked-channels";

    public static final String URL_INSERTIONS_DETAIL_SERVICE            = "/api/v1/insertions/";

    public static final String URL_USER_ME                              = "/api/v1/users/me";

    public static final String URL_LOGOUT                               = "/api/v1/account/logout";

    public static final String URL_GEOFENCES                            = "/api/v1/geofences";

    /**
     * A sub-path of URL_GEOFENCES.
     */
    public static final String URL_GEOFENCES_USER_ACTIVITIES            = "/api/v1/geofences/user-activities";
}
