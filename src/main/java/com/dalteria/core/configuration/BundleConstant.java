/*
 * Defines the keys under which values are put into and read back from Bundles and Intent extras
 * when moving between screens, notifications and services. The sender and the receiver must use
 * the same constant, or the read finds no value. Every key shares one reverse-domain prefix, which
 * keeps it apart from extras that other components put into the same Bundle.
 */
package com.dalteria.core.configuration;

public interface BundleConstant {

    public static final String USER_OBJ                 = "com.dalteria.user.object";
    public static final String INSERTION_OBJ            = "com.dalteria.insetion.object";
    public static final String INSERTION_ID             = "com.dalteria.insertion.id";
    public static final String CHANNEL_ID               = "com.dalteria.channel.id";
    public static final String CHANNEL_OBJ              = "com.dalteria.channel.object";
    public static final String INSERTION_TITLE          = "com.dalteria.insertion.title";
    public static final String GO_TO_HOME_FROM_FAST_SEARCH  = "com.dalteria.home.page.from.fast.search";
    public static final String DYNAMIC_LINK             = "com.dalteria.dynamic.link";
    public static final String WEB_VIEW_URL             = "com.dalteria.web_view.url";
    public static final String WEB_VIEW_TITLE           = "com.dalteria.web_view.title";
    public static final String REDIRECT_URL             = "com.dalteria.redirect.url";
    public static final String FROM_LOGIN_DIALOG        = "com.dalteria.from.login_dialog";
    public static final String FROM_HOME                = "com.dalteria.from.home";
    public static final String GO_TO_DISCOVER_CHANNEL_FRAGMENT = "com.dalteria.discover.channel";
    public static final String GO_TO_MAIN_FROM_CALENDAR = "com.dalteria.main.from.calendar";
    public static final String PUSH_NOTIFICATION_OBJECT = "com.dalteria.push.notification.object";

    public static final String MATCH_PARENT             = "com.dalteria.match.parent";
    public static final String GO_TO_STORE              = "com.dalteria.go.to_store";

    public static final String GO_TO_MY_BOOKINGS_FRAGMENT     = "com.dalteria.my.bookings";

    public static final String UNFOLLOW_CHANNEL         = "com.dalteria.channel.unfollow";

    public static final String HOME_NOTIFICATION_COUNTER  = "com.dalteria.main.notification.counter.refresh";

    public static final String SUBSCRIPTION_CHANNEL_ID  = "com.dalteria.subscription.channel.id";

    public static final String GEOFENCE_NOTIFICATION_TAP = "com.dalteria.geofence.notification.tap.event";
    // Region id carried by a geofence notification
    public static final String GEOFENCE_REGION_ID = "com.dalteria.geofence.notification.region.identifier";

    /**
     * This is not the same string as BroadcastIntent.LOCATION_ON_GPS_DISABLED: that one names a
     * broadcast and this one names an extra, so neither can stand in for the other.
     */
    public final static String LOCATION_GPS_DISABLED    = "com.dalteria.location.gps.disabled";

}
