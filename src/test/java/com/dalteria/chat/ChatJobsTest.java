/*
 * Tests chat between users and channel operators over Firestore, the notifications that chat
 * pushes post, topic subscriptions, and OneSignal tags and pushes. Each test starts with no
 * Firebase user, no OneSignal tags and the guest token. signIn then stores a user's backend token
 * and profile, resets the authenticated client and signs out of Firebase, so no earlier user's
 * Firebase session carries over. Chat data is written straight into Firestore (users, channels,
 * channels_chats and their thread subcollections). Messages the app sends are checked both there
 * and in the FCM messages the backend recorded. Most steps end in waitUntil because Firestore, the
 * backend and the app's listeners answer asynchronously.
 */
package com.dalteria.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.DalteriaPushReceiver;
import com.dalteria.MainActivity;
import com.dalteria.PushReceiveActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.SplashScreenActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.channel.ChannelSettingsActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.activity.chat.ChatChannelActivity;
import com.dalteria.core.activity.chat.MessageActivity;
import com.dalteria.core.activity.chat.MessageChannelActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.model.chat.ChannelForChat;
import com.dalteria.core.model.chat.Chat;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;
import com.dalteria.core.utils.firebaseMessaging.MyFirebaseMessagingService;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.dalteria.home.SlidingMenu.fragment.AccountFragment;
import com.dalteria.home.SlidingMenu.fragment.chat.ChatChannelFragment;
import com.dalteria.home.SlidingMenu.fragment.chat.ChatUserFragment;
import com.dalteria.home.SlidingMenu.utils.DrawerItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat as a user and as the channel operator, chat topics and pushes, OneSignal. */
public class ChatJobsTest extends BackendTest {

    /**
     * Written to directly by the tests to seed chat data, and read back to check what the app
     * stored.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void startAsGuest() {
        FirebaseAuth.getInstance().signOut();
        // tags returns a new set, so deleting tags does not change the set being iterated.
        tags().forEach(OneSignal::deleteTag);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", app.getString(R.string.guest_access_token));
    }

    @Test
    public void userOpensChatFromTheMenuPagesOlderMessagesAndSends() {
        // Signs in as user 1; the pair document links user 1 with channel 1, and messages go into
        // its thread.
        signIn("mario", "password1");
        db.collection("channels").document("1").set(new ChannelForChat(channel(1)));
        DocumentReference chat = db.collection("channels_chats").add(pair("1", "1")).getResult();
        // Sixty messages a minute apart, starting two hours back in seconds, all older than the
        // screen's opening, so they arrive as history to be paged, not as new messages.
        long start = System.currentTimeMillis() / 1000 - 7200;
        for (int i = 0; i < 60; i++) {
            chat.collection("thread").add(new Chat("user", "channel", "old " + i, start + i * 60));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Adapter row 5 is Chat, counting the header as row 0.
        openMenuRow(main, 5);
        waitUntil(() -> fragment(main, ChatUserFragment.class) != null);
        // Opening chat writes the signed-in user's document under the Firebase user ID, with the
        // first name taken from the profile.
        assertEquals("Mario", db.collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).get().getResult().get("firstname"));
        RecyclerView threads = fragment(main, ChatUserFragment.class).getView().findViewById(R.id.recycler_view);
        // the in-memory Firestore lives as long as the test JVM, so other threads may be listed too
        waitUntil(() -> row(threads, "Caffe Brera") != null);
        // The tap starts MessageActivity; started checks the target, and the intent is replayed on
        // a built activity.
        row(threads, "Caffe Brera").performClick();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, started(main, MessageActivity.class)).setup().get();
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        // The first page holds 50 of the 60 messages.
        waitUntil(() -> messages.getAdapter().getItemCount() == 50);
        // several scroll events at the top ask for the older page once
        messages.scrollBy(0, -100000);
        messages.scrollBy(0, 1);
        messages.scrollBy(0, -1);
        waitUntil(() -> messages.getAdapter().getItemCount() == 60);
        // send waits for the clock to pass a whole second first.
        EditText input = send(screen, "Is there a table for two tonight?");
        // The sent message becomes row 61, and the backend records exactly one FCM message.
        waitUntil(() -> messages.getAdapter().getItemCount() == 61 && BackendServer.sentFcmMessages().size() == 1);
        assertEquals("", input.getText().toString());
        assertEquals("Is there a table for two tonight?", lastMessage(chat));
        JsonObject sent = BackendServer.sentFcmMessages().get(0);
        // The push goes to channel 1's chat topic and is titled with the sender's full name from
        // the profile.
        assertEquals("/topics/chat_channel_1 New message from Mario Rossi",
                sent.get("to").getAsString() + " " + sent.getAsJsonObject("data").get("title").getAsString());
        // an edited message stays one row, and an empty message is not sent
        chat.collection("thread").whereEqualTo("message", "Is there a table for two tonight?").get().getResult().getDocuments().get(0)
                .getReference().set(new Chat("user", "channel", "Is there a table for three tonight?", System.currentTimeMillis() / 1000));
        // The stored message has just been overwritten in place. The input is empty after the last
        // send, so this press must neither add a row nor send another push.
        screen.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(61, messages.getAdapter().getItemCount());
        assertEquals(1, BackendServer.sentFcmMessages().size());
    }

    @Test
    public void operatorAnswersAUserFromTheChannelsTab() {
        // Seeds the chat users and channels 1 to 3, then a thread from user 1 to channel 2 with
        // one message from ten minutes ago.
        seedChatters();
        DocumentReference chat = db.collection("channels_chats").add(pair("1", "2")).getResult();
        chat.collection("thread").add(new Chat("user", "channel", "Do you have the new Eco novel?", System.currentTimeMillis() / 1000 - 600));
        // subscribeTopics(2) waits until the operator's two channels are loaded.
        signIn("operator", "operator1");
        subscribeTopics(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        waitUntil(() -> fragment(main, ChatChannelFragment.class) != null);
        // back from another entry, the chat tabs show their own pages
        openMenuRow(main, 1);
        idle();
        openMenuRow(main, 5);
        waitUntil(() -> fragment(main, ChatChannelFragment.class) != null);
        assertTrue(fragment(main, ChatChannelFragment.class).getView().isAttachedToWindow());
        RecyclerView channels = fragment(main, ChatChannelFragment.class).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> row(channels, "Libreria Navigli") != null);
        // Tapping channel 2's row opens the list of users who wrote to it.
        row(channels, "Libreria Navigli").performClick();
        ActivityController<ChatChannelActivity> users = Robolectric.buildActivity(ChatChannelActivity.class, started(main, ChatChannelActivity.class)).setup();
        RecyclerView threads = users.get().findViewById(R.id.recycler_view);
        waitUntil(() -> row(threads, "Do you have the new Eco novel?") != null);
        // a tap while the list reloads on resume opens the tapped row
        users.pause().resume();
        row(threads, "Do you have the new Eco novel?").performClick();
        ActivityController<MessageChannelActivity> answer = Robolectric.buildActivity(MessageChannelActivity.class, started(users.get(), MessageChannelActivity.class)).setup();
        RecyclerView messages = answer.get().findViewById(R.id.recycler_view);
        // The thread holds one message so far.
        waitUntil(() -> messages.getAdapter().getItemCount() == 1);
        send(answer.get(), "Yes, it arrived this morning.");
        waitUntil(() -> messages.getAdapter().getItemCount() == 2 && BackendServer.sentFcmMessages().size() == 1);
        // The operator's answer is pushed to user 1's own topic.
        assertEquals("/topics/user_1", BackendServer.sentFcmMessages().get(0).get("to").getAsString());
        // the user opens his chat with the channel and sees the answer
        FirebaseAuth.getInstance().signOut();
        signIn("mario", "password1");
        // The same thread is opened from the user's side with channel 2 as the passed object, and
        // it shows both messages.
        Intent open = new Intent(app, MessageActivity.class).putExtra("com.dalteria.channel.object", channel(2));
        ActivityController<MessageActivity> user = Robolectric.buildActivity(MessageActivity.class, open).setup();
        RecyclerView seen = user.get().findViewById(R.id.recycler_view);
        waitUntil(() -> seen.getAdapter().getItemCount() == 2);
        assertEquals("Yes, it arrived this morning.", lastMessage(chat));
        // closed chats stop listening
        answer.destroy();
        user.destroy();
        // Stamped a minute ahead, so any listener still running would take it as a new message.
        chat.collection("thread").add(new Chat("user", "channel", "Thanks!", System.currentTimeMillis() / 1000 + 60));
        idle();
        assertEquals(4, messages.getAdapter().getItemCount() + seen.getAdapter().getItemCount());
    }

    @Test
    public void chatEntriesNeedAnAccountAndAChatEnabledChannel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        idle();
        // As guest, Chat asks for login through LoginDialogFragment instead of opening.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        signIn("mario", "password1");
        // Channel 3 has chat off: the button shows the chat_not_available dialog and starts
        // nothing.
        ChannelDetailActivity gym = channelScreen("3");
        gym.findViewById(R.id.btn_chat).performClick();
        assertTrue(hasText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), app.getString(R.string.chat_not_available)));
        assertNull(Shadows.shadowOf(gym).getNextStartedActivity());
        // Channel 2 has chat on: the user's tap opens MessageActivity carrying the channel object
        // with ID 2.
        ChannelDetailActivity bookshop = channelScreen("2");
        bookshop.findViewById(R.id.btn_chat).performClick();
        waitUntil(() -> Shadows.shadowOf(bookshop).peekNextStartedActivity() != null);
        assertEquals(2, ((Channel) started(bookshop, MessageActivity.class).getSerializableExtra("com.dalteria.channel.object")).getId());
        // the channel's operator gets the users who wrote instead
        signIn("operator", "operator1");
        subscribeTopics(2);
        // For channel 2's operator, the same button opens ChatChannelActivity.
        ChannelDetailActivity own = channelScreen("2");
        own.findViewById(R.id.btn_chat).performClick();
        started(own, ChatChannelActivity.class);
        // a refused chat sign-in says why
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", "revoked");
        // Dropping the cached client makes the next request use the rejected token.
        CompositionRoot.unsetAuthenticatedClientProvider();
        openMenuRow(main, 5);
        // String.valueOf turns a missing toast into the text "null", so contains stays false until
        // a toast naming the 401 appears.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("401"));
    }

    @Test
    public void aGoneChannelLeavesNoSpinnerAndAFirstChatOneDecoration() {
        signIn("luca", "password1");
        // Pairs user 3 with channel 99. The list must end with its spinner gone and the empty
        // state shown, not spin forever.
        db.collection("channels_chats").add(pair("3", "99"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        waitUntil(() -> fragment(main, ChatUserFragment.class) != null);
        View list = fragment(main, ChatUserFragment.class).getView();
        waitUntil(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_state).getVisibility());
        // the first chat with a channel has one set of date headers
        Intent open = new Intent(app, MessageActivity.class).putExtra("com.dalteria.channel.object", channel(1));
        RecyclerView messages = Robolectric.buildActivity(MessageActivity.class, open).setup().get().findViewById(R.id.recycler_view);
        // Opening a chat with channel 1 creates a second pair document for user 3. Once it exists
        // and the looper is idle, the message list must have exactly one decoration.
        waitUntil(() -> db.collection("channels_chats").whereEqualTo("user_id", "3").get().getResult().getDocuments().size() == 2);
        idle();
        assertEquals(1, messages.getItemDecorationCount());
    }

    @Test
    public void loginAndStartSubscribeChatTopicsOfChatEnabledChannels() {
        SharedPreferenceUtil.needToUpdateSharedPreferences(); // the app ran before: no wipe at start
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sc_login_username_email)).setText("operator");
        ((EditText) login.findViewById(R.id.sc_login_password)).setText("operator1");
        // Login with the operator account subscribes to one chat topic per chat-enabled channel,
        // plus the operator's own user topic.
        login.findViewById(R.id.sc_login_button).performClick();
        waitUntil(() -> myChannels().size() == 2);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("chat_channel_1", "chat_channel_2", "user_2")));
        // the bookshop turns its chat off; the next start leaves its topic
        for (JsonElement property : BackendServer.state().channel(2).getAsJsonArray("properties")) {
            if (property.getAsJsonObject().get("propertyName").getAsString().equals("IsChatEnabled")) {
                property.getAsJsonObject().addProperty("propertyValue", "False");
            }
        }
        // A fresh splash start reloads the channels; only channel 1 remains, and channel 2's topic
        // is no longer subscribed.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitUntil(() -> myChannels().size() == 1);
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("chat_channel_1") && !topics.contains("chat_channel_2"));
    }

    @Test
    public void chatPushesNotifyMarkUnreadAndSkipTheOpenChat() {
        seedChatters();
        signIn("operator", "operator1");
        subscribeTopics(2);
        UnreadNotificationsStore unread = CompositionRoot.getUnreadNotificationsStore(app);
        // The messaging service is built directly and fed intents, so no real FCM delivery is
        // involved.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message from user 1 in channel 1 posts one notification that opens
        // MessageChannelActivity, and stores one unread entry.
        push(service, "1", "1");
        waitUntil(() -> targets().size() == 1);
        assertEquals(MessageChannelActivity.class.getName(), targets().get(0));
        assertEquals(1, unread.getUnreadNotifications().size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> menu(main).getAdapter() != null);
        // The menu's Chat row, position 5, shows the unread badge icon.
        assertEquals(R.drawable.badge_circle_notification_to_read, ((DrawerItem) menu(main).getAdapter().getItem(5)).getImgResID());

        // opening the chat clears its unread mark; its pushes are skipped while it is open
        Intent open = new Intent(app, MessageChannelActivity.class)
                .putExtra("com.dalteria.user.object", new UserForChat(1, "mario", "Mario", "Rossi", null, null))
                .putExtra("com.dalteria.channel.object", channel(1));
        // While the operator's chat with user 1 in channel 1 is open, its unread mark is cleared
        // and a push for it posts nothing.
        ActivityController<MessageChannelActivity> screen = Robolectric.buildActivity(MessageChannelActivity.class, open).setup();
        assertTrue(unread.getUnreadNotifications().isEmpty());
        push(service, "1", "1");
        screen.pause().stop();
        // another user's chat with a channel the operator does not run
        push(service, "3", "3");
        idle();
        assertEquals(1, targets().size());
        assertTrue(unread.getUnreadNotifications().isEmpty());

        // the user gets the channel's answers in his own chat screen
        signIn("mario", "password1");
        // The user has no channels in the my-channels store. A push for his chat with channel 1
        // opens MessageActivity.
        subscribeTopics(0);
        push(service, "1", "1");
        waitUntil(() -> targets().size() == 2);
        assertTrue(targets().contains(MessageActivity.class.getName()));
        // a push for somebody else's chat does not reuse the last target
        push(service, "3", "1");
        idle();
        assertEquals(2, targets().size());
        assertEquals(1, unread.getUnreadNotifications().size());
        // a waiting push keeps its target, and each chat's notification opens its own chat
        push(service, "1", "2");
        push(service, "3", "1");
        waitUntil(() -> targets().size() == 3);
        Set<PendingIntent> opens = new HashSet<>();
        for (Notification n : Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            opens.add(n.contentIntent);
        }
        assertEquals(3, opens.size());
    }

    /**
     * The tall screen keeps every menu row laid out, since openMenuRow picks the row view by child
     * index and row 6 has to be on screen.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void oneSignalTagsAtStartFollowSettingsUnfollowAndLogout() {
        // A tag for channel 9 is set before sign-in. The start must leave exactly the channel_1
        // and channel_4 tags, so it replaces this one.
        OneSignal.sendTag("channel_9", "1");
        signIn("mario", "password1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> tags().equals(new TreeSet<>(Arrays.asList("channel_1", "channel_4"))));
        // Following channel 2 adds its tag.
        channelScreen("2").findViewById(R.id.btn_follow).performClick();
        waitUntil(() -> tags().contains("channel_2"));
        // Settings for channel 1 with its subscription ID; the push switch becomes checked once
        // the settings load.
        ChannelSettingsActivity settings = Robolectric.buildActivity(ChannelSettingsActivity.class, new Intent(app, ChannelSettingsActivity.class)
                .putExtra("com.dalteria.channel.id", "1").putExtra("com.dalteria.subscription.channel.id", "1001")).setup().get();
        Switch push = settings.findViewById(R.id.channelNotification);
        waitUntil(push::isChecked);
        // Each switch tap removes or adds channel 1's tag at once, without waiting.
        push.performClick();
        assertFalse(tags().contains("channel_1"));
        push.performClick();
        assertTrue(tags().contains("channel_1"));
        // Unfollowing removes the tag once the backend call completes.
        settings.findViewById(R.id.unfollowImg).performClick();
        waitUntil(() -> !tags().contains("channel_1"));
        // Row 6 opens the account screen. Logging out there clears every tag before the assertion
        // runs.
        openMenuRow(main, 6);
        waitUntil(() -> fragment(main, AccountFragment.class) != null);
        main.findViewById(R.id.layout_logout).performClick();
        assertEquals(Collections.emptySet(), tags());
    }

    @Test
    public void oneSignalPushInTheForegroundAsksToOpenTheChannelOrInsertion() {
        // A OneSignal push with a channel ID, received while the app is in the foreground, starts
        // PushReceiveActivity, which shows the alert text in a dialog. Confirming opens that
        // channel's detail.
        receive("{\"channelId\":\"2\",\"alert\":\"New books in store\"}");
        PushReceiveActivity dialog = Robolectric.buildActivity(PushReceiveActivity.class, started(app, PushReceiveActivity.class)).setup().get();
        assertEquals("New books in store", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("2", confirm(dialog, ChannelDetailActivity.class).getStringExtra("com.dalteria.channel.id"));
        // With an insertion ID as well, confirming opens the insertion with both IDs.
        receive("{\"channelId\":\"2\",\"insertionId\":\"103\",\"alert\":\"Poetry night\"}");
        dialog = Robolectric.buildActivity(PushReceiveActivity.class, started(app, PushReceiveActivity.class)).setup().get();
        Intent insertion = confirm(dialog, InsertionActivity.class);
        assertEquals("103", insertion.getStringExtra("com.dalteria.insertion.id"));
        assertEquals("2", insertion.getStringExtra("com.dalteria.channel.id"));
        receive("{\"channelId\":\"2\",\"alert\":\"Poetry night\"}");
        dialog = Robolectric.buildActivity(PushReceiveActivity.class, started(app, PushReceiveActivity.class)).setup().get();
        // Cancelling the dialog instead finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void oneSignalPushInTheBackgroundPostsANotification() {
        String me = app.getPackageName();
        // The app's only listed process is marked cached, so the app counts as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(me, 1, new String[]{me});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // The push then starts no activity and posts a notification whose ID is the insertion ID,
        // 103.
        receive("{\"insertionId\":\"103\",\"alert\":\"Poetry night\"}");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        Notification notification = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(103);
        assertEquals("Poetry night", Shadows.shadowOf(notification).getContentText().toString());
        // The content intent holds a stack of intents: MainActivity first, then the insertion
        // screen with ID 103.
        Intent[] target = Shadows.shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), target[0].getComponent().getClassName());
        assertEquals("103", target[1].getStringExtra("com.dalteria.insertion.id"));
    }

    /**
     * Builds a OneSignal result whose additional data is the given JSON and hands it to a newly
     * created receiver service, which must return true.
     */
    private static void receive(String data) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        try {
            result.payload.additionalData = new JSONObject(data);
        } catch (JSONException e) {
            // Malformed JSON becomes an AssertionError, so the checked exception does not reach
            // the test methods.
            throw new AssertionError(e);
        }
        assertTrue(Robolectric.buildService(DalteriaPushReceiver.class).create().get().processNotification(result));
    }

    /**
     * Presses the latest dialog's positive button and idles so its listener runs. Returns the
     * screen's next started intent, checked against the expected class.
     */
    private static Intent confirm(Activity dialogScreen, Class<?> expected) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return started(dialogScreen, expected);
    }

    private static Set<String> tags() {
        // A TreeSet keeps the keys sorted. The set is returned right after getTags, so it holds
        // keys only if the callback ran synchronously.
        Set<String> tags = new TreeSet<>();
        OneSignal.getTags(json -> json.keys().forEachRemaining(tags::add));
        return tags;
    }

    /**
     * Logs in against the backend and stores the token, then resets the client before fetching the
     * profile, so the profile request is built after the new token is stored.
     */
    private void signIn(String username, String password) {
        String token = CompositionRoot.getUserManager(app).authentication(username, password).blockingGet().getAccessToken();
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        CompositionRoot.unsetAuthenticatedClientProvider();
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile",
                ObjectUtil.convertToString(CompositionRoot.getUserManager(app).getProfile().blockingGet()));
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Asks the app to subscribe to its chat topics, then waits until the my-channels store holds
     * the expected number of channels.
     */
    private void subscribeTopics(int expectedChannels) {
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> myChannels().size() == expectedChannels);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Channel> myChannels() {
        return CompositionRoot.getMyChannelsStore(app).getMyChannels();
    }

    private Channel channel(int id) {
        // Fetches the channel detail from the backend, blocking until it arrives.
        return CompositionRoot.getChannelManager(app).getChannelDetail(id).blockingGet();
    }

    /**
     * Writes chat user documents for users 1 and 3, and chat channel documents for channels 1 to 3
     * built from the backend's details.
     */
    private void seedChatters() {
        db.collection("users").document("1").set(new UserForChat(1, "mario", "Mario", "Rossi", null, null));
        db.collection("users").document("3").set(new UserForChat(3, "luca", "Luca", "", null, null));
        for (int id = 1; id <= 3; id++) {
            db.collection("channels").document(String.valueOf(id)).set(new ChannelForChat(channel(id)));
        }
    }

    /**
     * The chat pair document the app looks up, with both IDs as strings.
     */
    private static Map<String, Object> pair(String userId, String channelId) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("user_id", userId);
        pair.put("channel_id", channelId);
        return pair;
    }

    /**
     * Feeds an FCM messaging-event intent straight to the service, with the user and channel IDs
     * as extras and a fixed title and text.
     */
    private static void push(MyFirebaseMessagingService service, String userId, String channelId) {
        service.onStartCommand(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("user_id", userId).putExtra("channel_id", channelId)
                .putExtra("title", "New message").putExtra("message", "Hello?"), 0, 1);
    }

    /** The screen each posted notification opens. */
    private List<String> targets() {
        List<String> targets = new ArrayList<>();
        for (Notification n : Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The last saved intent is the one on top when the notification is tapped, so it names
            // the screen that opens.
            Intent[] intents = Shadows.shadowOf(n.contentIntent).getSavedIntents();
            targets.add(intents[intents.length - 1].getComponent().getClassName());
        }
        return targets;
    }

    private static EditText send(Activity screen, String text) {
        // the screen listens for messages stamped (in seconds) after it opened
        long opened = System.currentTimeMillis() / 1000;
        // Waits until the seconds clock passes the opening second, so the new message's stamp is
        // strictly later; e.g. opened at second 1000, the send happens at 1001.
        waitUntil(() -> System.currentTimeMillis() / 1000 > opened);
        EditText input = screen.findViewById(R.id.text_send);
        input.setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        return input;
    }

    private static Object lastMessage(DocumentReference chat) {
        // Orders the thread by timestamp, newest first, and reads the message field of the first
        // document.
        return chat.collection("thread").orderBy("timestamp", Query.Direction.DESCENDING).limit(1).get().getResult().getDocuments().get(0).get("message");
    }

    /**
     * Opens the channel detail and waits until its name is bound, which shows the detail has
     * loaded.
     */
    private ChannelDetailActivity channelScreen(String channelId) {
        ChannelDetailActivity screen = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent(app, ChannelDetailActivity.class).putExtra("com.dalteria.channel.id", channelId)).setup().get();
        TextView name = screen.findViewById(R.id.channelName);
        waitUntil(() -> name.getText().length() > 0);
        return screen;
    }

    /**
     * Consumes the next intent started from the activity or application, failing unless it targets
     * the expected class.
     */
    private static Intent started(android.content.ContextWrapper from, Class<?> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Searches only laid-out children, so a row off screen is not found. Returns the first child
     * holding a TextView with exactly that text.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Shows the sliding menu and idles so its rows lay out, then clicks the child at that index
     * with the same position and ID. Child index and position match only while the list is
     * scrolled to the top.
     */
    private static void openMenuRow(MainActivity main, int row) {
        main.getSlidingMenu().showMenu();
        idle();
        menu(main).performItemClick(menu(main).getChildAt(row), row, row);
    }

    private static ListView menu(MainActivity main) {
        return fragment(main, BirdMenuFragment.class).getListView();
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        return fragment(main.getSupportFragmentManager(), type);
    }

    /** A shown fragment of the type, in the manager or a fragment's child manager. */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            // A fragment with no view is passed over, so a fragment that is kept but not shown is
            // not returned.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            // Only added fragments are searched through their child managers, depth-first through
            // nested fragments.
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }
}
