/*
 * Drives location updates, geofence region downloads, transition handling and the notification
 * screens through Robolectric. The tests check shared-preference storage, posted notifications,
 * badge counts and the user activities the backend records. @Before resets singletons, the Room
 * database, WorkManager and registered geofences, reruns the androidx.startup provider, and logs
 * in as mario by token, so every test starts from the same state. deliverTransition broadcasts a
 * geofencing event to GeofenceBroadcastReceiver, runs the main looper, then waits until the
 * GeofencingEventInfo table is empty, meaning the queued events were handled. storeRegionsNear
 * downloads regions near a point and saves them to preferences, letting tests skip the location
 * step, and activities renders the backend's recorded activities as "id activity" strings.
 */
package com.dalteria.core.geofencing;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.impl.WorkManagerImpl;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.NotificationCenterActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.backgroundService.GeofenceBroadcastReceiver;
import com.dalteria.core.backgroundService.impl.LocationManagerImpl;
import com.dalteria.core.backgroundService.impl.NewRegionMonitoringImpl;
import com.dalteria.core.database.AppDatabase;
import com.dalteria.core.dto.DalteriaLatLng;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.badge.BadgeUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Location, geofence regions and their notifications, radar, GPS prompt, notification centre
 * and the unread counter, with the worker's rules.
 */
public class GeofenceJobsTest extends BackendTest {

    /**
     * With the radius of 50 used in storeRegionsNear, this point brings regions 201 to 204 but not
     * 205, as the tests below assert.
     */
    private static final double BRERA_LAT = 45.4719, BRERA_LNG = 9.1881;

    @Before
    public void freshProcessLoggedInAsMario() throws Exception {
        // Robolectric keeps static state between tests: start each one as a fresh process does
        // (singletons, Room database, the geofences the stand-in holds), with the manifest's
        // androidx.startup provider initialising WorkManager (Robolectric does not start
        // manifest providers itself).
        for (Class<?> c : new Class<?>[]{LocationManagerImpl.class, NewRegionMonitoringImpl.class, AppDatabase.class, AppInitializer.class}) {
            // AppInitializer keeps its singleton in sInstance and the others in instance; setting
            // a static field needs a null receiver, and clearing it forces a rebuild on next use.
            Field f = c.getDeclaredField(c == AppInitializer.class ? "sInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The default WorkManager instance and its delegate are cleared so the startup provider
        // below can initialise a new one.
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // Clearing the REGISTERED map drops geofences registered by earlier tests, which could
        // otherwise fire into this one.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(GeofencingClient.class, "REGISTERED").clear();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalteria.androidx-startup");
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "mario-token-local");
        CompositionRoot.unsetAuthenticatedClientProvider();
    }

    /** The permission dialog, the request on OK, and the updates started once granted. */
    @Test
    public void mainActivityAsksForLocationThenStartsUpdates() {
        // A last known GPS fix exists up front, yet the manager holds no location until permission
        // is granted and updates start.
        Shadows.shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(BRERA_LAT, BRERA_LNG));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PermissionLocationDialogFragment");
        assertNotNull(dialog);
        assertNull(LocationManagerImpl.getInstance(app).getLatestKnownLocation());

        ((Button) dialog.getDialog().findViewById(R.id.ok)).performClick();
        // Clicking OK requests the permissions asynchronously; request code 2 is checked here and
        // fed back below.
        waitUntil(() -> Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(2, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant comes before the result callback so the permission checks inside it succeed.
        grantLocation();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> LocationManagerImpl.getInstance(app).getLatestKnownLocation() != null);
        assertEquals(BRERA_LAT, LocationManagerImpl.getInstance(app).getLatestKnownLocation().getLatitude(), 1e-6);
        // Exactly one PendingIntent for GPS updates proves the updates were started once, not
        // twice.
        assertEquals(1, Shadows.shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
    }

    /** A new fix downloads the regions near it, stores them and registers their geofences. */
    @Test
    public void newLocationDownloadsRegionsAndRegistersGeofences() {
        grantLocation();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The simulated fix reaches the registered update request; region 201 appearing in
        // preferences marks the download as finished.
        Shadows.shadowOf(locationManager()).simulateLocation(fix(BRERA_LAT, BRERA_LNG));
        waitUntil(() -> SharedPreferenceUtil.getRegionById(201) != null);
        DalteriaLatLng latest = LocationManagerImpl.getInstance(app).getLatestKnownLocation();
        assertEquals(BRERA_LNG, latest.getLongitude(), 1e-6);
        assertNotNull(SharedPreferenceUtil.getRegionById(204));
        assertNull(SharedPreferenceUtil.getRegionById(205));
        // The registered geofence holding the fix fires ENTER at once (initial trigger).
        waitUntil(() -> activities().contains("201 Entering"));
    }

    /** ENTER of a followed channel's region, app in the background. */
    @Test
    public void enteringRegionStoresNotifiesAndPostsActivity() {
        // Marking the process as cached makes the app count as backgrounded, which is when a
        // status-bar notification is expected.
        inBackground();
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        waitUntil(() -> activities().size() == 1);
        assertEquals(Collections.singletonList("201 Entering"), activities());
        List<NotificationObject> stored = SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences();
        assertEquals(1, stored.size());
        assertEquals(NotificationType.INSERTION, stored.get(0).getNotificationType());
        // The unread counter is stored as a String.
        assertEquals("1", SharedPreferenceUtil.getNotificationsCounter());
        assertEquals(1, BadgeUtils.getBadgeCount(app));
        List<Notification> posted = Shadows.shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(Shadows.shadowOf(posted.get(0)).getContentText().toString().startsWith("News nearby from Caffe Brera"));
        // The tap intent carries a back stack: MainActivity first, then the insertion intent
        // carrying insertion 102 and region 201.
        Intent[] tap = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals("102", tap[1].getStringExtra("com.dalteria.insertion.id"));
        assertEquals("201", tap[1].getStringExtra("com.dalteria.geofence.notification.region.identifier"));
        // The handled event's row has been deleted from the Room table.
        assertEquals(0, pendingEvents());

        // Entered again later: notified again.
        notificationManager().cancelAll();
        // deliverTransition already waited for the queue to empty, so the new notification can be
        // counted at once.
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        assertEquals(1, Shadows.shadowOf(notificationManager()).getAllNotifications().size());
    }

    /** The legacy service reports an ENTER as Entering. */
    @Test
    public void legacyServiceReportsEnteringOnEnter() {
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        // onHandleWork is called directly with an intent shaped like a geofencing event, without
        // going through the broadcast receiver.
        Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get().onHandleWork(new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList("204"))));
        waitUntil(() -> activities().size() == 1);
        assertEquals(Collections.singletonList("204 Entering"), activities());
    }

    /** Media, followed channel without news, not followed channel; the app in the foreground. */
    @Test
    public void enterRulesByRegionKind() {
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "202", "203", "204");
        SharedPreferenceUtil.updateNotificationTimestamp(204, new Date());
        // The three ENTERs store two notifications, one media and one channel for 204, and the
        // counter reaches 2.
        assertEquals(2, SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().size());
        assertEquals(1, SharedPreferenceUtil.loadMediaNotificationsFromSharedPreferences().size());
        assertEquals(204, SharedPreferenceUtil.loadChannelsNotificationsFromSharedPreferences().get(0).getRegion().getId());
        assertEquals("2", SharedPreferenceUtil.getNotificationsCounter());
        // Nothing is posted to the status bar because the app was not moved to the background.
        assertTrue(Shadows.shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /** Once per region: a second ENTER neither stores nor posts again; EXIT posts Leaving once. */
    @Test
    public void enterAndExitAreHandledOncePerRegion() {
        SharedPreferenceUtil.setMediaNotificationAsReadByAnnouncementId(103);   // stores an empty list
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "204");
        waitUntil(() -> activities().size() == 1);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "204");
        waitUntil(() -> activities().size() == 2);
        // The repeated ENTER and EXIT are not awaited on the backend; deliverTransition's wait for
        // an empty table is enough for the final list to be settled.
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "204");
        deliverTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "204");
        assertEquals(Arrays.asList("204 Entering", "204 Leaving"), activities());
        assertEquals(1, SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().size());
        assertEquals("1", SharedPreferenceUtil.getNotificationsCounter());
    }

    /** Penalty box: a muted region is skipped until its exit date has passed. */
    @Test
    public void penaltyBoxMutesRegionUntilItsExitDate() {
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        NotificationObject muted = new NotificationObject();
        muted.setRegion(SharedPreferenceUtil.getRegionById(204));
        muted.setNotificationType(NotificationType.CHANNEL);
        // An exit date one hour ahead mutes region 204: the ENTER is still reported to the backend
        // but stores no notification.
        SharedPreferenceUtil.addToPenaltyBoxByIds(Collections.singletonList(muted), new Date(System.currentTimeMillis() + 3600000));
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "204");
        waitUntil(() -> activities().size() == 1);
        assertTrue(SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().isEmpty());

        // Storing the entry again with an exit date a second in the past lets the next ENTER store
        // its notification.
        SharedPreferenceUtil.addToPenaltyBoxByIds(Collections.singletonList(muted), new Date(System.currentTimeMillis() - 1000));
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "204");
        assertEquals(1, SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().size());
    }

    /** Without a login the regions wait (pending flag); a geofencing error is only logged. */
    @Test
    public void regionsWaitForLoginAndGeofencingErrorsAreDropped() {
        // With no token the region download waits; the pending flag is cleared first so the later
        // true proves this fix set it.
        SharedPreferenceUtil.removeFromSharedPreferencesByKey("current.user.access.token");
        SharedPreferenceUtil.SetGeofencePendingRequest(false);
        // The update is broadcast straight to the internal receiver in the shape LocationManager
        // delivers it.
        app.sendBroadcast(new Intent(app, LocationManagerImpl.InternalBroadcastReceiver.class)
                .setAction(LocationManagerImpl.InternalBroadcastReceiver.ACTION_PROCESS_UPDATES)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(BRERA_LAT, BRERA_LNG)));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BRERA_LAT, LocationManagerImpl.getInstance(app).getLatestKnownLocation().getLatitude(), 1e-6);
        assertTrue(SharedPreferenceUtil.GeofenceRequestIsPending());
        assertNull(SharedPreferenceUtil.getRegionById(201));

        // An event carrying an error code queues nothing, so the table stays empty.
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, pendingEvents());
    }

    /** The radar button silences region alerts, then restores them, each with its dialog. */
    @Test
    public void radarButtonSilencesAndRestoresAlerts() {
        grantLocation();
        // GPS is enabled before the activity starts so the no-GPS prompt does not appear.
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View radar = activity.findViewById(R.id.fabRadar);
        // The first click silences region alerts with the radar-off dialog and sets the radar
        // status; the second click restores them with the radar-on dialog.
        radar.performClick();
        assertEquals(app.getString(R.string.dialog_title_radar_off), dialogTitle());
        assertFalse(SharedPreferenceUtil.GeofenceIsNotSilenced());
        assertTrue(SharedPreferenceUtil.GetRadarStatus());
        radar.performClick();
        assertEquals(app.getString(R.string.dialog_title_radar_on), dialogTitle());
        assertTrue(SharedPreferenceUtil.GeofenceIsNotSilenced());

        // Silenced: an ENTER is stored but posts nothing to the status bar.
        SharedPreferenceUtil.UpdateGeofenceSound(false);
        inBackground();
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "201");
        assertEquals(1, SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().size());
        assertTrue(Shadows.shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /** Turning GPS off while Home shows brings the prompt that opens the location settings. */
    @Test
    public void gpsTurnedOffOnHomeAsksToOpenSettings() {
        grantLocation();
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resetting the dialog record ensures the latest dialog found is the prompt raised by
        // turning GPS off.
        ShadowAlertDialog.reset();
        Shadows.shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_gps_connection), Shadows.shadowOf(prompt).getMessage().toString());
        // The positive button must start the system location settings screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A new region notification shows on the bell's counter; the centre resets it. */
    @Test
    public void bellCounterFollowsNewAndReadNotifications() {
        grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.widget.TextView badge = controller.get().getActionBar().getCustomView().findViewById(R.id.badgeText);
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "204");
        // The badge is updated asynchronously after the transition, so the test waits for it to
        // become visible.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // The bell image starts the notification centre; building that activity clears the
        // counter, and resuming MainActivity then hides the badge and sets the app badge to 0.
        controller.get().getActionBar().getCustomView().findViewById(R.id.image).performClick();
        Intent centre = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        Robolectric.buildActivity(NotificationCenterActivity.class, centre).setup();
        controller.pause().resume();
        assertNull(SharedPreferenceUtil.getNotificationsCounter());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(0, BadgeUtils.getBadgeCount(app));
    }

    /** Rows of the Room table the receiver writes and the worker deletes. */
    private int pendingEvents() {
        // COUNT(*) always returns one row, so moveToFirst succeeds even for an empty table;
        // try-with-resources closes the cursor.
        try (android.database.Cursor c = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM GeofencingEventInfo")) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Tabs by type, a tap marks read and opens the news, long-press mutes, trash deletes. */
    @Test
    public void notificationCentreListsOpensMutesAndDeletes() {
        storeRegionsNear(BRERA_LAT, BRERA_LNG);
        // These three regions give one news notification, one media notification and one channel
        // notification for 204.
        deliverTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "201", "202", "204");
        ActivityController<NotificationCenterActivity> controller = Robolectric.buildActivity(NotificationCenterActivity.class).setup();
        NotificationCenterActivity centre = controller.get();
        // Opening the centre clears the unread counter.
        assertNull(SharedPreferenceUtil.getNotificationsCounter());
        ViewPager pager = centre.findViewById(R.id.vpPager);
        assertEquals(0, pager.getCurrentItem());

        ListView news = centre.findViewById(R.id.insertionList);
        assertEquals(1, news.getAdapter().getCount());
        // getView builds a real row to pass to performItemClick; the tap opens insertion 102 and
        // marks its notification read.
        news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
        Intent opened = Shadows.shadowOf(centre).getNextStartedActivity();
        assertEquals(InsertionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("com.dalteria.insertion.id"));
        assertTrue(SharedPreferenceUtil.loadInsertionsNotificationsFromSharedPreferences().get(0).isRead());
        recycledRowDropsItsPicture(news);

        pager.setCurrentItem(1);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView channels = centre.findViewById(R.id.channelList);
        // Checking an item starts the list's multi-choice action mode, read from the private
        // mChoiceActionMode field to run the penalty menu action.
        channels.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(channels, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.addNotificationToPenalty, 0);
        AlertDialog penalty = ShadowAlertDialog.getLatestAlertDialog();
        penalty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the dialog mutes region 204 for about a day: its exit date lies more than 23
        // hours ahead.
        assertTrue(SharedPreferenceUtil.getPenaltyByRegionId(204).getExitDate().after(new Date(System.currentTimeMillis() + 23 * 3600000L)));
        assertTrue(SharedPreferenceUtil.loadChannelsNotificationsFromSharedPreferences().isEmpty());
        // Back on the centre, each list shows what is stored now, its placeholder only when empty.
        SharedPreferenceUtil.removeNotificationFromRegionData(NotificationType.INSERTION);
        SharedPreferenceUtil.addNotificationToSharedData(SharedPreferenceUtil.getRegionById(204), NotificationType.CHANNEL);
        controller.pause().resume();
        assertEquals(0, news.getAdapter().getCount());
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals(View.GONE, centre.findViewById(R.id.textNoChannels).getVisibility());
        recycledRowDropsItsPicture(channels);

        // Page 2 holds the media notifications; the two action-bar clicks remove them and leave
        // only the channel notification.
        pager.setCurrentItem(2);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View bar = centre.getActionBar().getCustomView();
        bar.findViewById(R.id.image).performClick();
        bar.findViewById(R.id.text).performClick();
        assertTrue(SharedPreferenceUtil.loadMediaNotificationsFromSharedPreferences().isEmpty());
        assertEquals(1, SharedPreferenceUtil.loadAllNotificationsFromSharedPreferences().size());
    }

    /** A row shows its loaded picture; bound again to a notification without one, the placeholder. */
    private static void recycledRowDropsItsPicture(ListView list) {
        // A null convertView makes a new row; the wait lasts until its picture is no longer the
        // placeholder, that is, until the image has loaded.
        View row = list.getAdapter().getView(0, null, list);
        ImageView picture = row.findViewById(R.id.notificationPicture);
        waitUntil(() -> Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.photo_avatar);
        ((NotificationObject) list.getAdapter().getItem(0)).getRegion().setChannelProfilePictureUrl(null);
        list.getAdapter().getView(0, row, list);
        assertEquals(R.mipmap.photo_avatar, Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    private void grantLocation() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix is timestamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED on the only running process makes the app look backgrounded to code
        // that inspects the running processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private String dialogTitle() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static List<String> activities() {
        List<String> list = new ArrayList<>();
        for (JsonObject a : BackendServer.state().userActivities()) {
            // Region 201 with activity Entering becomes "201 Entering".
            list.add(a.get("geofenceId").getAsInt() + " " + a.get("activity").getAsString());
        }
        return list;
    }

    private void storeRegionsNear(double lat, double lng) {
        // Uses the same radius of 50 as the download test, so the same regions are stored.
        List<Region> regions = CompositionRoot.getGeofenceManager(app).regionMonitoring(lat, lng, 50).blockingGet();
        SharedPreferenceUtil.addRegionsToSharedPreferences(regions);
    }

    private void deliverTransition(int transition, String... ids) {
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(ids))));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Waits until the worker has deleted every queued event row, so assertions that follow see
        // fully handled transitions.
        waitUntil(() -> pendingEvents() == 0);
    }
}
