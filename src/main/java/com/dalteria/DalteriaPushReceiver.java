/*
 * Receives OneSignal pushes, turns their additional data into a PushObject, and routes the push by
 * app state. When the app's process is in the foreground, it opens PushReceiveActivity with the
 * object serialized into an extra; otherwise generateNotification posts a status-bar notification.
 * generateNotification takes both the notification id and the screen to open from the channel and
 * insertion ids, and isBackgroundRunning decides which route is taken. Any exception on this path
 * is logged, and the push is still reported as handled.
 */
package com.dalteria;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.dto.push.PushObject;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.StringUtils;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.io.IOException;

import org.json.JSONObject;

public class DalteriaPushReceiver extends NotificationExtenderService {

    private final String TAG = "OneSignal Notification";
    /**
     * One mapper per service instance, reused for every payload.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Holds the most recently parsed push between parsing and dispatch.
     */
    PushObject pushObject = null;

    public DalteriaPushReceiver() {
        super();
    }


    public static void generateNotification(Context context, PushObject pushObject) {
        int id;
        PendingIntent pendingIntent;
        // The id serves as both the notification id and the PendingIntent request code. For
        // example, channel id "42" gives id 42, so a later push for the same channel replaces the
        // shown notification, and FLAG_UPDATE_CURRENT refreshes the intent extras. An empty or
        // non-numeric id makes parseInt throw before anything is posted.
        if (StringUtils.hasLength(pushObject.getChannelId())) {
            id = Integer.parseInt(pushObject.getChannelId());
        } else {
            id = Integer.parseInt(pushObject.getInsertionId());
        }

        Intent intent;
        // Only a push with a channel id and no insertion id opens the channel screen; every other
        // push opens the insertion screen, carrying the channel id too when there is one.
        if (StringUtils.hasLength(pushObject.getChannelId()) && !StringUtils.hasLength(pushObject.getInsertionId())) {
            intent = new Intent(context, ChannelDetailActivity.class);
            intent.putExtra("com.dalteria.channel.id", String.valueOf(pushObject.getChannelId()));
        } else {
            intent = new Intent(context, InsertionActivity.class);
            intent.putExtra("com.dalteria.insertion.id", String.valueOf(pushObject.getInsertionId()));
            if (StringUtils.hasLength(pushObject.getChannelId())) {
                intent.putExtra("com.dalteria.channel.id", String.valueOf(pushObject.getChannelId()));
            }
        }
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // MainActivity is placed below the target activity in the launched stack, so Back from the
        // target lands on the main screen.
        pendingIntent = PendingIntent.getActivities(context, id, new Intent[]{mainIntent, intent}, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; creating a channel whose id is
        // already registered keeps the earlier importance, so this call can run on every push.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.argb(1, 255, 126, 0));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500});
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        // The builder uses the same "default" channel id created above. On O and later the
        // channel's light and vibration settings apply, while the sound, vibration and light calls
        // here serve older versions.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.drawable.status_bar_notification_icon)
                        .setColor(Color.argb(1, 255, 126, 0))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(pushObject.getAlert())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{500, 500})
                        .setLights(Color.argb(1, 255, 126, 0), 300, 200)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        mNotificationManager.notify(id, mBuilder.build());
    }

    // Returns false when the app's process is running in the foreground.
    public static boolean isBackgroundRunning() {
        Context context = MyApplication.getAppContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // A process counts only if it is at foreground importance and lists this app's package;
        // when no process matches, the app is treated as being in the background.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : process.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        OSNotificationPayload payload = receivedResult.payload;
        JSONObject jsonObject = payload.additionalData;

        try {
            try {
                // Jackson maps the additionalData JSON onto PushObject; a parse failure is printed
                // and leaves pushObject as it was.
                pushObject = objectMapper.readValue(jsonObject.toString(), PushObject.class);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (pushObject != null) {
                // A foreground app gets an in-app dialog instead of a status-bar notification.
                if (!isBackgroundRunning()) {
                    Intent openPushReceiveActivity = new Intent(MyApplication.getAppContext(), PushReceiveActivity.class);
                    // The object travels through the intent as a string and is rebuilt by
                    // PushReceiveActivity.
                    openPushReceiveActivity.putExtra("com.dalteria.push.notification.object", ObjectUtil.convertToString(pushObject));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    openPushReceiveActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getAppContext().startActivity(openPushReceiveActivity);
                } else {
                    generateNotification(MyApplication.getAppContext(), pushObject);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        // Returning true tells OneSignal not to display its own notification, so only the dialog
        // or notification built here is shown.
        return true;
    }
}
