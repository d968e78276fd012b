/*
 * Turns geofence events into activity reports and notifications, running as queued
 * JobIntentService work. onHandleWork parses the GeofencingEvent, maps each triggering request id
 * to a stored Region, and branches on enter or exit. Exits send at most one leaving report per
 * region. Entries may send an entering report, then choose a path by region kind (media, followed
 * insertion, unfollowed channel) that runs through some of checkForPenaltyBox,
 * checkForTimestampAndSendNotification and checkSendStatusBarNotification before
 * addNotificationToStatusBar posts. State shared across steps lives in SharedPreferenceUtil, and
 * onCreate must run first because it creates the disposable container and the GeofenceManager.
 */
package com.dalteria.core.geofencing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.GeofenceManager;
import com.dalteria.core.dto.geofence.PenaltyBox;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.DateFormat;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.SharedPreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Listener for geofence transition changes.
 */
public class GeofenceTransitionsIntentService extends JobIntentService {

    /**
     * Log tag used by every Log call in this class.
     */
    protected static final String TAG = "monitoring-geofences";


    // JOB_ID must be unique throughout the entire app.
    private static final int JOB_ID = 573;
    /**
     * Holds the subscriptions of the activity-report calls started in onHandleWork; it is created
     * in onCreate, so onHandleWork relies on onCreate having run.
     */
    private CompositeDisposable compositeDisposable;
    private GeofenceManager geofenceManager;


    @Override
    public void onCreate() {
        super.onCreate();
        compositeDisposable = new CompositeDisposable();
        // Obtained through CompositionRoot with the application context; supplies
        // monitoringUserActivities for both the entering and leaving reports.
        geofenceManager = CompositionRoot.getGeofenceManager(this.getApplicationContext());

    }
    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Queues the intent under JOB_ID; JobIntentService later delivers it to onHandleWork on a
        // background thread, one work item at a time.
        enqueueWork(context, GeofenceTransitionsIntentService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Rebuilds the event from the intent sent by the location service; an error event is
        // logged by its key and ends the work with no region handled.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {


            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, "GeofenceTransitionsIntentService onHandleIntent " + errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Log.d(TAG, "GEOFENCE TRANSITION " + String.valueOf(geofenceTransition));


        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Log.d(TAG, "GEOFENCE TRANSITION SONO DENTRO ");
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Request ids are region ids; for example, geofences with ids 12 and 34 become "12,34"
            // and split into ["12", "34"], each parsed with parseInt, which throws
            // NumberFormatException for any non-numeric id.
            String triggeringGeofencesIds = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

            String[] regionIds = triggeringGeofencesIds.split(",");

            for(int i = 0; i < regionIds.length; i++){
                Log.d(TAG, "GEOFENCE TRANSITION ENTER TRIGGERED ID " + regionIds[i]);
                // Regions are looked up in stored preferences; an id with no stored region is
                // skipped with no report or notification.
                Region currentRegion = SharedPreferenceUtil.getRegionById(Integer.parseInt(regionIds[i]));
                if(currentRegion != null){

                    Log.d(TAG, "Region " + String.valueOf(currentRegion.getId()) + " IsNOTIntoLocalData " + SharedPreferenceUtil.TriggeredRegionIsNOTIntoLocalData(currentRegion.getId()));
                    // The activity call is only made when online and the region has not been
                    // recorded yet; the notification handling below records it.
                    if(NetworkUtil.isOnline() && SharedPreferenceUtil.TriggeredRegionIsNOTIntoLocalData(currentRegion.getId()))
                    {
                        // Sends the entering report on the io scheduler and observes it on the
                        // main thread; success is ignored, and a PreconFailedException error shows
                        // a dialog through the application context.
                        compositeDisposable.add(geofenceManager.monitoringUserActivities(currentRegion.getId(),"Entering").subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(event -> {

                                        },
                                        error -> {
                                            System.out.println("monitoring User Activities error");
                                            error.printStackTrace();
                                            if (error instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(getApplicationContext());
                                            }
                                        }));
                    }

                    // Media regions notify once per announcement: the first region seen for an
                    // announcement id is stored and may post, while later regions for it are only
                    // stored, if their region id is new, with no notification.
                    boolean currentRegionIsMedia =  SharedPreferenceUtil.isMediaInsertion(currentRegion.getAnnouncementType());

                    Log.d(TAG, "GEOFENCE " + String.valueOf(currentRegion.getId() + " IS MEDIA " + String.valueOf(currentRegionIsMedia)));


                    if(currentRegionIsMedia){ //tratto differentemente se sono in una regione che ha una notifica media
                        if(!SharedPreferenceUtil.existsMediaInsertionByAnnouncementId(currentRegion.getAnnouncementId())){
                            SharedPreferenceUtil.addNotificationToSharedData(currentRegion,NotificationType.MEDIA);
                            checkSendStatusBarNotification(currentRegion, NotificationType.MEDIA);
                        } else { //esiste gia una insertion con quell' announcement id
                            if(!SharedPreferenceUtil.existsNotificationByRegionId(currentRegion.getId())) //la region e' nuova
                            {
                                SharedPreferenceUtil.addNotificationToSharedData(currentRegion,NotificationType.MEDIA);
                            }
                        }
                    } else {

                        Log.d(TAG, "GEOFENCE " + String.valueOf(currentRegion.getId() + " User Is Follower " + String.valueOf(currentRegion.isUserIsFollower())));

                        if (currentRegion.isUserIsFollower()) { //mostro soltanto i temp insertion. non i channel


                            // A zero validity date means a followed region is neither stored nor
                            // posted here.
                            if(currentRegion.getAnnouncementValidityDate() != 0 ) //se la temp insertion countdown ha una valore valido differente da 0
                            {
                                // The stored insertion for this announcement and channel supplies
                                // the publishing date to compare against.
                                Insertion insertionRegion = SharedPreferenceUtil.getInsertionByIdAndByChannelId(currentRegion.getAnnouncementId(), currentRegion.getChannelId());
                                if(insertionRegion != null)
                                {
                                    Date regionAnnouncementValidityDate = DateFormat.ConvertFromUnixEpochToDate(currentRegion.getAnnouncementValidityDate());
                                    Date insertionPublishingDate = DateFormat.ConvertFromUnixEpochToDate(insertionRegion.getPublishingDate());

                                    // Notifies only if the region's validity date is strictly
                                    // later than the stored insertion's publishing date, both
                                    // converted from Unix epoch values to Date first.
                                    if (regionAnnouncementValidityDate.after(insertionPublishingDate)) {

                                        checkForPenaltyBox(currentRegion, NotificationType.INSERTION);
                                    }
                                }
                                else{

                                    // With no stored insertion the penalty box is not consulted,
                                    // and the timestamp check runs directly.
                                    checkForTimestampAndSendNotification(currentRegion, NotificationType.INSERTION);
                                }
                            }

                        } else { //sono all'interno di un canale di cui non sono follower
                            //check if i have not been silented by the channel

                            checkForPenaltyBox(currentRegion, NotificationType.CHANNEL);

                        }
                    }

                }

            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d(TAG, "GEOFENCE_TRANSITION_EXIT Triggered ");
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            String triggeringGeofencesIds = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

            String[] regionIds = triggeringGeofencesIds.split(",");

            for(int i = 0; i < regionIds.length; i++){
                Region currentRegion = SharedPreferenceUtil.getRegionById(Integer.parseInt(regionIds[i]));
                if(currentRegion != null) {
                    Log.e(TAG, "GEOFENCE_TRANSITION_EXIT Triggered " + String.valueOf(currentRegion.getId()));

                    // Offline exits are skipped with nothing stored; online, the id is stored as
                    // leaving before the call, so a repeated exit for the same region skips the
                    // report even if the first call failed.
                    if(NetworkUtil.isOnline() && SharedPreferenceUtil.LeavingRegionIsNOTIntoLocalData(currentRegion.getId()))
                    {
                        SharedPreferenceUtil.addRegionIdToLeavingSharedPreferences(currentRegion.getId());
                        compositeDisposable.add(geofenceManager.monitoringUserActivities(currentRegion.getId(), "Leaving").subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(event -> {

                                        },
                                        error -> {
                                            System.out.println("monitoring User Activities error");
                                            error.printStackTrace();
                                            if (error instanceof AppManager.PreconFailedException) {
                                                ApiErrorUtils.showPreconFailedExceptionDialog(getApplicationContext());
                                            }
                                        }));

                    }

                }
            }
        } else {
            // Log the error.
            Log.e(TAG, "geofence_transition_invalid_type");
        }
    }

    private void checkForPenaltyBox(Region currentRegion, NotificationType notificationType) {
        // A stored penalty box for the region blocks notifications until its exit date; with no
        // penalty box the check passes straight through.
        PenaltyBox penaltyBox = SharedPreferenceUtil.getPenaltyByRegionId(currentRegion.getId());
        Log.e(TAG, "REGION ID " + String.valueOf(currentRegion.getId()) + " notificationType " + notificationType.toString() + " PenaltyBox ISNULL? " + String.valueOf(penaltyBox == null));
        if(penaltyBox == null)
        {
           checkForTimestampAndSendNotification(currentRegion, notificationType);
        } else {
            Date currentDate = new Date();
            // Date.after is strict, so at or before the exit date the method returns without
            // storing or posting anything.
            if (currentDate.after(penaltyBox.getExitDate())) { //if my current date is after the penaltybox exit date
                checkForTimestampAndSendNotification(currentRegion, notificationType);
            }
        }
    }

    /**
     * A cached region notifies again once its stored timestamp has passed, and the timestamp is
     * then reset to now.
     */
    private void checkForTimestampAndSendNotification(Region currentRegion, NotificationType notificationType) {
        boolean regionIdIntoCache = SharedPreferenceUtil.existsNotificationTimestampByRegionId(currentRegion.getId());
        Log.e(TAG, "REGION ID " + String.valueOf(currentRegion.getId()) + " notificationType " + notificationType.toString() + " Already in CACHE? " + String.valueOf(regionIdIntoCache));

        if(regionIdIntoCache) //if already receives within the cached notification
        {
            Date notificationDate = SharedPreferenceUtil.getNotificationTimestampByRegionId(currentRegion.getId());
            // Date.before is strict, so a stored timestamp equal to the current time does not
            // notify.
            if (notificationDate.before(DateUtil.currentDate())) // if the stored notification timestamp is before the current date
            {
                // The timestamp is refreshed whether or not checkSendStatusBarNotification
                // actually posts, for example while its background and silence checks fail.
                checkSendStatusBarNotification(currentRegion, notificationType);
                SharedPreferenceUtil.updateNotificationTimestamp(currentRegion.getId(), DateUtil.currentDate());
            }
        } else //region id is not into cache
        {
            // A first sighting posts before storing, so for CHANNEL the channelExist check inside
            // checkSendStatusBarNotification sees the stored data without this region.
            checkSendStatusBarNotification(currentRegion, notificationType);
            // Non-channel types are always stored here; a channel is stored only when channelExist
            // returns false for the region.
            if(notificationType != NotificationType.CHANNEL){
                SharedPreferenceUtil.addNotificationToSharedData(currentRegion,notificationType);
            } else {
                //non aggiungere quel channel se esiste un media come notifica con quel channel id
                if(!SharedPreferenceUtil.channelExist(currentRegion))
                {
                    SharedPreferenceUtil.addNotificationToSharedData(currentRegion,notificationType);
                }

            }
        }
    }

    private void checkSendStatusBarNotification(Region currentRegion, NotificationType notificationType) {
        // Read once and used by both branches, so a silenced geofence setting blocks every
        // notification type.
        boolean isGeofenceNotSilenced = SharedPreferenceUtil.GeofenceIsNotSilenced();

        // Insertion and media share one rule; channels must also pass the channel-silenced and
        // channelExist checks.
        if(notificationType == NotificationType.INSERTION || notificationType == NotificationType.MEDIA)
        {
            if(DalteriaPushReceiver.isBackgroundRunning() && isGeofenceNotSilenced) // if the app is closed or in background and the user not are silenced
            {
                addNotificationToStatusBar(currentRegion ,notificationType);
            }
        } else if(notificationType == NotificationType.CHANNEL){
            if(DalteriaPushReceiver.isBackgroundRunning() && isGeofenceNotSilenced && !currentRegion.isChannelIsSilenced()) // if he app is closed or in background and the user not are silenced and the channel not are silenced
            {
                //esiste gia una una canale con quell' id?
                if(!SharedPreferenceUtil.channelExist(currentRegion))
                {
                    addNotificationToStatusBar(currentRegion,notificationType);
                }

            }
        }
    }

    /**
     * Returns the request IDs of the triggered geofences as a comma-separated string.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return The triggered geofence IDs, separated by commas without spaces.
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        // Collects the request ids in the order the event lists the geofences.
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);
        // Joining with ", " and then deleting every space yields a plain comma list; spaces inside
        // a request id are removed as well.
        triggeringGeofencesIdsString = triggeringGeofencesIdsString.replace(" ", "");

        return triggeringGeofencesIdsString;
    }

    private void addNotificationToStatusBar(Region currentRegion, NotificationType notificationType) {

        Log.d(TAG, " addNotificationToStatusBar " + currentRegion);

        Intent intentLastActivity;
        // Channel taps open ChannelDetailActivity; every other type opens InsertionActivity, which
        // also receives the announcement id. All ids are passed as strings via String.valueOf.
        if(notificationType == NotificationType.CHANNEL){
            intentLastActivity = new Intent(this.getApplicationContext(), ChannelDetailActivity.class);
            intentLastActivity.putExtra("com.dalteria.channel.id", String.valueOf(currentRegion.getChannelId()));
            intentLastActivity.putExtra("com.dalteria.geofence.notification.tap.event", true);
            intentLastActivity.putExtra("com.dalteria.geofence.notification.region.identifier", String.valueOf(currentRegion.getId()));
        } else {
            intentLastActivity = new Intent(this.getApplicationContext(), InsertionActivity.class);
            intentLastActivity.putExtra("com.dalteria.insertion.id", String.valueOf(currentRegion.getAnnouncementId()));
            intentLastActivity.putExtra("com.dalteria.channel.id", String.valueOf(currentRegion.getChannelId()));
            intentLastActivity.putExtra("com.dalteria.geofence.notification.tap.event", true);
            intentLastActivity.putExtra("com.dalteria.geofence.notification.region.identifier", String.valueOf(currentRegion.getId()));
        }

        // MainActivity comes first in the array given to getActivities, so it sits beneath the
        // target screen in the back stack.
        Intent resultIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String notificationBody = "";
        String default_notification_channel_id = "default";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The request code is the region id, so each region keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same region posts again.
        PendingIntent pendingIntent = PendingIntent.getActivities(this.getApplicationContext(), currentRegion.getId(), new Intent[]{resultIntent, intentLastActivity}, PendingIntent.FLAG_UPDATE_CURRENT);

        if(notificationType == NotificationType.INSERTION || notificationType == NotificationType.MEDIA) {
            // The body is the found text, the channel name, " - " and the category name; any type
            // other than these three keeps the empty string.
            notificationBody = getString(R.string.insertion_found) + " " + currentRegion.getChannelName() + " - " + currentRegion.getChannelCategoryName();
        } else if(notificationType == NotificationType.CHANNEL){
            notificationBody = getString(R.string.channel_found) + " " + currentRegion.getChannelName() + " - " + currentRegion.getChannelCategoryName();
        }

        // Notification channels exist only from Android O; creating the "default" channel again on
        // later posts leaves an existing channel's lights and vibration unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",
                    "channel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("channel");
            channel.enableLights(true);
            channel.setLightColor(Color.argb(1, 255, 126, 0));
            channel.enableVibration(true);

            channel.setVibrationPattern(new long[]{500, 500});
            mNotificationManager.createNotificationChannel(channel);
        }

        // The builder uses the same "default" channel id; on Android O and later the channel's
        // settings govern sound, vibration and lights, and the builder's own values apply on older
        // versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),default_notification_channel_id);
        notificationBuilder
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setColor(Color.argb(1, 255, 126, 0))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationBody)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 500})
                .setLights(Color.argb(1, 255, 126, 0), 300, 200)
                .setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationBuilder.setAutoCancel(true);
        // The notification id is the region id, so a new post for a region replaces its earlier
        // notification, and auto-cancel removes it when tapped.
        mNotificationManager.notify(currentRegion.getId(), notificationBuilder.build());

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and acquire with a 10000 ms timeout releases
        // the lock automatically after 10 seconds.
        PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        wakeLock.acquire(10000);

    }

    /**
     * Maps geofence transition types to their human-readable equivalents.
     *
     * @param transitionType    A transition type constant defined in Geofence
     * @return A String indicating the type of transition
     */
    private String getTransitionString(int transitionType) {
        // Only enter and exit get their own labels; any other constant, such as dwell, maps to the
        // unknown label.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exited";
            default:
                return "Unknown Transition";
        }
    }
}
