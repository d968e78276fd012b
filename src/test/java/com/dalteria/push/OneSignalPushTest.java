package com.dalteria.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.MainActivity;
import com.dalteria.PushReceiveActivity;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.channel.ChannelSettingsActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.dalteria.home.SlidingMenu.fragment.AccountFragment;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J40: OneSignal channel tags and received OneSignal pushes. */
public class OneSignalPushTest extends BackendTest {

    @Before
    public void noTagsYet() {
        for (String tag : tags()) {
            OneSignal.deleteTag(tag);
        }
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void channelTagsFollowStartFollowSettingsAndLogout() {
        OneSignal.sendTag("channel_9", "1");
        signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> tags().equals(new TreeSet<>(Arrays.asList("channel_1", "channel_4"))));

        ChannelDetailActivity bookshop = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent(app, ChannelDetailActivity.class).putExtra("com.dalteria.channel.id", "2")).setup().get();
        TextView name = bookshop.findViewById(R.id.channelName);
        waitUntil(() -> name.getText().length() > 0);
        bookshop.findViewById(R.id.btn_follow).performClick();
        waitUntil(() -> tags().contains("channel_2"));

        ChannelSettingsActivity settings = Robolectric.buildActivity(ChannelSettingsActivity.class,
                new Intent(app, ChannelSettingsActivity.class).putExtra("com.dalteria.channel.id", "1")).setup().get();
        Switch push = settings.findViewById(R.id.channelNotification);
        waitUntil(() -> push.isChecked());
        push.performClick();
        assertTrue(!tags().contains("channel_1"));
        push.performClick();
        assertTrue(tags().contains("channel_1"));

        main.getSlidingMenu().showMenu();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = ((BirdMenuFragment) fragment(main, BirdMenuFragment.class)).getListView();
        menu.performItemClick(menu.getChildAt(6), 6, 6);
        waitUntil(() -> fragment(main, AccountFragment.class) != null);
        main.findViewById(R.id.layout_logout).performClick();
        assertEquals(Collections.emptySet(), tags());
    }

    @Test
    public void pushInTheForegroundAsksToOpenTheChannelOrInsertion() {
        receive("{\"channelId\":\"2\",\"alert\":\"New books in store\"}");
        PushReceiveActivity dialog = Robolectric.buildActivity(PushReceiveActivity.class, started(PushReceiveActivity.class)).setup().get();
        assertEquals("New books in store", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", Shadows.shadowOf(dialog).getNextStartedActivity().getStringExtra("com.dalteria.channel.id"));

        receive("{\"channelId\":\"2\",\"insertionId\":\"103\",\"alert\":\"Poetry night\"}");
        PushReceiveActivity second = Robolectric.buildActivity(PushReceiveActivity.class, started(PushReceiveActivity.class)).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent insertion = Shadows.shadowOf(second).getNextStartedActivity();
        assertEquals(InsertionActivity.class.getName(), insertion.getComponent().getClassName());
        assertEquals("103", insertion.getStringExtra("com.dalteria.insertion.id"));
        assertEquals("2", insertion.getStringExtra("com.dalteria.channel.id"));
    }

    @Test
    public void pushInTheBackgroundPostsANotification() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        receive("{\"insertionId\":\"103\",\"alert\":\"Poetry night\"}");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = Shadows.shadowOf(manager).getNotification(103);
        assertEquals("Poetry night", Shadows.shadowOf(notification).getContentText().toString());
        Intent[] target = Shadows.shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), target[0].getComponent().getClassName());
        assertEquals("103", target[1].getStringExtra("com.dalteria.insertion.id"));
    }

    private void receive(String data) {
        DalteriaPushReceiver receiver = Robolectric.buildService(DalteriaPushReceiver.class).create().get();
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        try {
            result.payload.additionalData = new JSONObject(data);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        assertTrue(receiver.processNotification(result));
    }

    private Intent started(Class<?> expected) {
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Set<String> tags() {
        Set<String> tags = new TreeSet<>();
        OneSignal.getTags(json -> {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                tags.add(keys.next());
            }
        });
        return tags;
    }

    private void signIn(String username, String password) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token",
                CompositionRoot.getUserContactManager(app).authentication(username, password).blockingGet().getAccessToken());
        CompositionRoot.unsetAuthenticatedClientProvider();
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(CompositionRoot.getUserContactManager(app).getProfile().blockingGet()));
    }

    private static Fragment fragment(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f;
        }
        return null;
    }
}
