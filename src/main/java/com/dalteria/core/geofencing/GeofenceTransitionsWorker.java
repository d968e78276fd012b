/*
 * Loads a stored geofence event by the id passed in the work's input data, handles it as an enter
 * or exit for each comma-separated region id, and then deletes the stored event. For both enter
 * and exit, when online and the region is not already recorded locally, it starts an asynchronous
 * monitoring call through the geofence manager. A shared flag stops a second call while one is
 * running. On enter it also decides, from the announcement type, follower status, penalty box and
 * cached timestamps, whether to record a notification in shared preferences and post one to the
 * status bar. Tapping that notification opens the main activity with a channel or insertion screen
 * on top.
 */
package com.dalteria.core.geofencing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.Geofence;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.database.entities.GeofencingEventInfo;
import com.dalteria.core.database.GeofencingEventInfoRepository;
import com.dalteria.core.database.LogEntryRepository;
import com.dalteria.core.database.repositoryImpl.GeofencingEventInfoRepositoryImpl;
import com.dalteria.core.database.repositoryImpl.LogEntryRepositoryImpl;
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

import java.util.Date;

public class GeofenceTransitionsWorker extends Worker {
    public static final String WORK_NAME = "GeofenceTransitionsWorker_workName";

    /**
     * Input data key whose value is the id of the stored GeofencingEventInfo row this run
     * processes.
     */
    public static final String GEOFENCING_EVENT_INFO_ID = "geofencing_event_info_id";
    private static final String TAG_LOG = GeofenceTransitionsWorker.class.getSimpleName();
    /**
     * Shared by both handlers: cleared when a monitoring call starts and set again in its
     * doFinally, so while one call is in flight later regions in the same loop skip the call.
     */
    private boolean isFinishMonitoring = true;
    /**
     * Collects the monitoring subscriptions started by the enter and exit handlers.
     */
    private CompositeDisposable compositeDisposable;

    private GeofenceManager geofenceManager;

    private Context context;

    public GeofenceTransitionsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        compositeDisposable = new CompositeDisposable();
        // The context is kept so the error handlers can show a dialog after doWork has already
        // returned.
        geofenceManager = CompositionRoot.getGeofenceManager(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Returns success once the synchronous handling ends; monitoring calls keep running
        // afterwards, so their errors never change the result, while any throwable (such as a
        // NumberFormatException from a region id) makes WorkManager retry.
        try {
            this.internalDoWork();
            return Result.success();
        } catch (Throwable throwable) {
            return Result.retry();
        }
    }

    private void internalDoWork() {
        GeofencingEventInfoRepository geofencingEventInfoRepository = GeofencingEventInfoRepositoryImpl.createInstance(getApplicationContext());
        GeofencingEventInfo geofencingEventInfo = geofencingEventInfoRepository.getById(getInputData().getString(GEOFENCING_EVENT_INFO_ID));

        LogEntryRepository logEntryRepository = LogEntryRepositoryImpl.createInstance(getApplicationContext());
        // Records each run in the log repository, keyed by the event id from input data.
        logEntryRepository.insert("Worker. GeoID: " + getInputData().getString(GEOFENCING_EVENT_INFO_ID));

        int geofenceTransition = geofencingEventInfo.geofenceTransitionType;
        String triggeredIdentifiers = geofencingEventInfo.triggeringGeofencesIdsString;
        Log.d(TAG_LOG, "GEOFENCE TRANSITION " + geofenceTransition);
        // Only enter and exit are acted on; any other transition type, such as dwell, is just
        // logged and the event is still deleted.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            handleEnter(triggeredIdentifiers);
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            handleExit(triggeredIdentifiers);
        } else {
            Log.e(TAG_LOG, "geofence_transition_invalid_type");
        }

        // Runs only after both handlers return without throwing; on a throw the row stays, so a
        // retry can load the same event again.
        geofencingEventInfoRepository.delete(geofencingEventInfo);
    }

    private void handleExit(String triggeredIdentifiers) {
        Log.d(TAG_LOG, "GEOFENCE_TRANSITION_EXIT Triggered ");
        // Ids are parsed with Integer.parseInt, which does not trim: "12,40" gives regions 12 and
        // 40, but "12, 40" throws on " 40" and the whole work retries.
        String[] identifiers = triggeredIdentifiers.split(",");
        for (String identifier : identifiers) {
            Region region = SharedPreferenceUtil.getRegionById(Integer.parseInt(identifier));
            // Ids with no region stored in shared preferences are skipped.
            if (region == null) continue;
            Log.e(TAG_LOG, "GEOFENCE_TRANSITION_EXIT Triggered " + region.getId());
            if (NetworkUtil.isOnline() && SharedPreferenceUtil.LeavingRegionIsNOTIntoLocalData(region.getId()) && isFinishMonitoring) {
                Log.d(TAG_LOG, "Leaving");
                isFinishMonitoring = false;
                // The region id goes into the leaving list before the call starts, whatever the
                // call's outcome.
                SharedPreferenceUtil.addRegionIdToLeavingSharedPreferences(region.getId());
                // The call runs on the io scheduler and is observed on the main thread; the
                // response is ignored and doFinally re-opens the gate after success or error.
                compositeDisposable.add(geofenceManager.monitoringUserActivities(region.getId(), "Leaving")
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> isFinishMonitoring = true)
                        .subscribe(response -> {
                        }, error -> {
                            System.out.println("monitoring User Activities error");
                            error.printStackTrace();
                            // Only a precondition-failed error shows a dialog; every other error
                            // is only printed.
                            if (error instanceof AppManager.PreconFailedException) {
                                ApiErrorUtils.showPreconFailedExceptionDialog(context);
                            }
                        })
                );

            }
        }
    }

    private void handleEnter(String triggeredIdentifiers) {
        Log.d(TAG_LOG, "GEOFENCE TRANSITION SONO DENTRO ");
        String[] identifiers = triggeredIdentifiers.split(",");
        for (String identifier : identifiers) {
            Log.d(TAG_LOG, "GEOFENCE TRANSITION ENTER TRIGGERED ID " + identifier);
            // Each id is looked up and passed on even if no region is found; handleEnterRegion
            // returns early on null.
            handleEnterRegion(SharedPreferenceUtil.getRegionById(Integer.parseInt(identifier)));
        }
    }

    /**
     * Two independent steps: an optional monitoring call, then the notification decision, which
     * runs even when the call is skipped.
     */
    private void handleEnterRegion(Region region) {
        if (region == null) return;
        Log.d(TAG_LOG, "Region " + region.getId() + " IsNOTIntoLocalData " + SharedPreferenceUtil.TriggeredRegionIsNOTIntoLocalData(region.getId()));
        // Unlike the exit path, this does not add the region id to a local list before calling.
        if (NetworkUtil.isOnline() && SharedPreferenceUtil.TriggeredRegionIsNOTIntoLocalData(region.getId()) && isFinishMonitoring) {
            Log.d(TAG_LOG, "Entering");
            isFinishMonitoring = false;
            compositeDisposable.add(
                    geofenceManager.monitoringUserActivities(region.getId(), "Entering")
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .doFinally(() -> isFinishMonitoring = true)
                            .subscribe(response -> {
                            }, error -> {
                                System.out.println("monitoring User Activities error");
                                error.printStackTrace();
                                if (error instanceof AppManager.PreconFailedException) {
                                    ApiErrorUtils.showPreconFailedExceptionDialog(context);
                                }
                            })
            );
        }
        Log.d(TAG_LOG, "GEOFENCE " + region.getId() + " IS MEDIA " + SharedPreferenceUtil.isMediaInsertion(region.getAnnouncementType()));
        // For media, a status-bar notification is considered only when no media insertion exists
        // for the announcement; otherwise the notification is only recorded in shared data, and
        // only if none exists yet for this region.
        if (SharedPreferenceUtil.isMediaInsertion(region.getAnnouncementType())) {
            if (!SharedPreferenceUtil.existsMediaInsertionByAnnouncementId(region.getAnnouncementId())) {
                SharedPreferenceUtil.addNotificationToSharedData(region, NotificationType.MEDIA);
                checkSendStatusBarNotification(region, NotificationType.MEDIA);
            } else {
                if (!SharedPreferenceUtil.existsNotificationByRegionId(region.getId())) {
                    SharedPreferenceUtil.addNotificationToSharedData(region, NotificationType.MEDIA);
                }
            }
        } else {
            Log.d(TAG_LOG, "GEOFENCE " + region.getId() + " User Is Follower " + region.isUserIsFollower());
            // Followers get an insertion notification; non-followers get a channel notification.
            // Both go through the penalty box check, except a follower whose insertion is not
            // cached.
            if (region.isUserIsFollower()) {
                // A zero validity date ends handling without any notification.
                if (region.getAnnouncementValidityDate() == 0) {
                    return;
                }
                Insertion insertion = SharedPreferenceUtil.getInsertionByIdAndByChannelId(region.getAnnouncementId(), region.getChannelId());
                if (insertion != null) {
                    Date regionDate = DateFormat.ConvertFromUnixEpochToDate(region.getAnnouncementValidityDate());
                    Date insertionDate = DateFormat.ConvertFromUnixEpochToDate(insertion.getPublishingDate());
                    // Both values go through the same epoch conversion, so with validity
                    // 1700000100 and publishing 1700000000 the check passes; equal values do not.
                    if (regionDate.after(insertionDate)) {
                        checkForPenaltyBox(region, NotificationType.INSERTION);
                    }
                } else {
                    // With no cached insertion, the penalty box is not consulted.
                    checkForTimestampAndSendNotification(region, NotificationType.INSERTION);
                }
            } else {
                checkForPenaltyBox(region, NotificationType.CHANNEL);
            }
        }
    }

    private void checkSendStatusBarNotification(Region region, NotificationType notificationType) {
        boolean isNotSilenced = SharedPreferenceUtil.GeofenceIsNotSilenced();
        // Both branches require isBackgroundRunning() on the push receiver and geofence
        // notifications not silenced; a channel notification also needs the channel not silenced
        // and not already stored.
        if (notificationType == NotificationType.INSERTION || notificationType == NotificationType.MEDIA) {
            if (DalteriaPushReceiver.isBackgroundRunning() && isNotSilenced) {
                addNotificationToStatusBar(region, notificationType);
            }
        } else if (notificationType == NotificationType.CHANNEL) {
            if (DalteriaPushReceiver.isBackgroundRunning() && isNotSilenced && !region.isChannelIsSilenced()) {
                if (SharedPreferenceUtil.channelExist(region)) {
                    return;
                }
                addNotificationToStatusBar(region, notificationType);
            }
        }
    }

    private void checkForPenaltyBox(Region region, NotificationType notificationType) {
        PenaltyBox penaltyBoxItem = SharedPreferenceUtil.getPenaltyByRegionId(region.getId());
        Log.e(TAG_LOG, "REGION ID " + region.getId() + " notificationType " + notificationType.toString()
                + " PenaltyBox ISNULL? " + (penaltyBoxItem == null));

        // A penalty entry blocks the notification until its exit date: with exit 10:00, an entry
        // at 10:05 proceeds and one at 09:55 does nothing.
        if (penaltyBoxItem == null) {
            checkForTimestampAndSendNotification(region, notificationType);
        } else {
            Date now = new Date();
            if (now.after(penaltyBoxItem.getExitDate())) {
                checkForTimestampAndSendNotification(region, notificationType);
            }
        }
    }

    /**
     * When a timestamp is cached, a notification goes out once that timestamp has passed, and then
     * it is reset to now.
     */
    private void checkForTimestampAndSendNotification(Region region, NotificationType notificationType) {
        boolean alreadyInCache = SharedPreferenceUtil.existsNotificationTimestampByRegionId(region.getId());
        Log.e(TAG_LOG, "REGION ID " + region.getId() + " notificationType " + notificationType.toString()
                + " Already in CACHE? " + alreadyInCache);
        // A cached 09:00 timestamp with now at 09:30 triggers the send check and resets the
        // timestamp to 09:30. The reset happens even if checkSendStatusBarNotification posts
        // nothing.
        if (alreadyInCache) {
            Date notificationTimestamp = SharedPreferenceUtil.getNotificationTimestampByRegionId(region.getId());
            Date now = DateUtil.currentDate();
            if (notificationTimestamp.before(now)) {
                checkSendStatusBarNotification(region, notificationType);
                SharedPreferenceUtil.updateNotificationTimestamp(region.getId(), DateUtil.currentDate());
            }
        } else {
            // First time for this region: the send check runs, then the notification is recorded
            // in shared data, except for a channel that already exists.
            checkSendStatusBarNotification(region, notificationType);
            if (notificationType == NotificationType.CHANNEL) {
                if (SharedPreferenceUtil.channelExist(region)) {
                    return;
                }
            }
            SharedPreferenceUtil.addNotificationToSharedData(region, notificationType);
        }
    }

    private void addNotificationToStatusBar(Region region, NotificationType notificationType) {
        Log.d(TAG_LOG, " addNotificationToStatusBar " + region);
        final Intent notificationIntent;
        // Insertion and media notifications both open InsertionActivity; only channel
        // notifications open ChannelDetailActivity.
        if (notificationType == NotificationType.CHANNEL) {
            notificationIntent = new Intent(getApplicationContext(), ChannelDetailActivity.class);
            notificationIntent.putExtra("com.dalteria.channel.id", String.valueOf(region.getChannelId()));
            notificationIntent.putExtra("com.dalteria.geofence.notification.tap.event", true);
            notificationIntent.putExtra("com.dalteria.geofence.notification.region.identifier", String.valueOf(region.getId()));
        } else {
            notificationIntent = new Intent(getApplicationContext(), InsertionActivity.class);
            notificationIntent.putExtra("com.dalteria.insertion.id", String.valueOf(region.getAnnouncementId()));
            notificationIntent.putExtra("com.dalteria.channel.id", String.valueOf(region.getChannelId()));
            notificationIntent.putExtra("com.dalteria.geofence.notification.tap.event", true);
            notificationIntent.putExtra("com.dalteria.geofence.notification.region.identifier", String.valueOf(region.getId()));
        }
        // The main activity sits first in the pending intent's stack, so going back from the
        // detail screen lands on it.
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The region id is the request code, giving one pending intent per region;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same region.
        PendingIntent notificationPendingIntent = PendingIntent.getActivities(
                getApplicationContext(),
                region.getId(),
                new Intent[]{mainActivityIntent, notificationIntent},
                PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationContent = "";
        if (notificationType == NotificationType.INSERTION || notificationType == NotificationType.MEDIA) {
            notificationContent = getApplicationContext().getString(R.string.insertion_found) + " " + region.getChannelName() + " - " + region.getChannelCategoryName();
        } else if (notificationType == NotificationType.CHANNEL) {
            notificationContent = getApplicationContext().getString(R.string.channel_found) + " " + region.getChannelName() + " - " + region.getChannelCategoryName();
        }

        // Notification channels exist only from API 26; creating the "default" channel again keeps
        // the settings the user already chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.argb(1, 255, 126, 0));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationPayloadBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");

        // A failure while logging is swallowed so it cannot stop the notification from being
        // posted.
        try {
            LogEntryRepository logEntryRepository = LogEntryRepositoryImpl.createInstance(getApplicationContext());
            logEntryRepository.insert("N. GeoID: " + getInputData().getString(GEOFENCING_EVENT_INFO_ID) + " -> " + notificationContent);
        } catch (Throwable throwable) { }

        // Sound, vibration and lights set here take effect only below API 26; from API 26 on, the
        // channel's settings apply.
        notificationPayloadBuilder
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setColor(Color.argb(1, 255, 126, 0))
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(notificationContent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 500})
                .setLights(Color.argb(1, 255, 126, 0), 300, 200)
                .setContentIntent(notificationPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        ;

        notificationPayloadBuilder.setAutoCancel(true);
        // The region id is also the notification id, so a new notification for the same region
        // replaces the earlier one.
        notificationManager.notify(region.getId(), notificationPayloadBuilder.build());
    }
}
