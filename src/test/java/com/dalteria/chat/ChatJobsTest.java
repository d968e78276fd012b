package com.dalteria.chat;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.activity.LoginActivity;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.dto.insertions.Channel;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.junit.Assert.assertNull;
import com.dalteria.core.activity.chat.ChatChannelActivity;
import com.dalteria.core.activity.chat.MessageActivity;
import com.dalteria.core.activity.chat.MessageChannelActivity;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.utils.firebaseMessaging.FirebaseMessagingUtils;
import com.dalteria.core.utils.firebaseMessaging.MyFirebaseMessagingService;
import com.dalteria.home.SlidingMenu.fragment.chat.ChatChannelFragment;
import com.dalteria.home.SlidingMenu.utils.DrawerItem;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import android.app.NotificationManager;
import android.content.Context;
import org.robolectric.shadows.ShadowNotificationManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import com.dalteria.core.activity.SplashScreenActivity;
import static org.junit.Assert.assertFalse;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.chat.Chat;
import com.dalteria.core.model.chat.ChannelForChat;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.BirdMenuFragment;
import com.dalteria.home.SlidingMenu.fragment.chat.ChatTabsFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J37-J39: chat as a user and as the channel operator, chat pushes. */
public class ChatJobsTest extends BackendTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void signOutOfFirebase() {
        FirebaseAuth.getInstance().signOut();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the app starts as a guest
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", app.getString(R.string.guest_access_token));
    }

    @Test
    public void userOpensChatFromTheMenuPagesOlderMessagesAndSends() {
        UserProfile mario = signIn("mario", "password1");
        db.collection("channels").document("1").set(new ChannelForChat(CompositionRoot.getChannelManager(app).getChannelDetail(1).blockingGet()));
        DocumentReference chat = db.collection("channels_chats").add(pair("1", "1")).getResult();
        // 60 older messages, one minute apart
        long start = System.currentTimeMillis() / 1000 - 7200;
        for (int i = 0; i < 60; i++) {
            chat.collection("thread").add(new Chat(i % 2 == 0 ? "user" : "channel", "x", "old " + i, start + i * 60));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        waitUntil(() -> content(main) instanceof ChatTabsFragment);
        assertEquals("1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Mario", db.collection("users").document("1").get().getResult().get("firstname"));
        RecyclerView threads = content(main).getView().findViewById(R.id.recycler_view);
        // the in-memory Firestore lives as long as the test JVM, so other threads may be listed too
        waitUntil(() -> rowWithText(threads, "Caffe Brera") != null);
        rowWithText(threads, "Caffe Brera").performClick();
        Intent next = startedFrom(main, MessageActivity.class);
        MessageActivity chatScreen = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        RecyclerView messages = chatScreen.findViewById(R.id.recycler_view);
        waitUntil(() -> messages.getAdapter().getItemCount() == 50);
        messages.scrollToPosition(0);
        waitUntil(() -> messages.getAdapter().getItemCount() == 60);
        EditText input = send(chatScreen, "Is there a table for two tonight?");
        waitUntil(() -> messages.getAdapter().getItemCount() == 61);
        assertEquals("", input.getText().toString());
        assertEquals("Is there a table for two tonight?", lastMessage(chat));
        waitUntil(() -> BackendServer.sentFcmMessages().size() == 1);
        JsonObject sent = BackendServer.sentFcmMessages().get(0);
        assertEquals("/topics/chat_channel_1", sent.get("to").getAsString());
        assertEquals("New message from Mario Rossi", sent.getAsJsonObject("data").get("title").getAsString());
        // an empty message is not sent
        chatScreen.findViewById(R.id.btn_send).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(61, messages.getAdapter().getItemCount());
        assertEquals(1, BackendServer.sentFcmMessages().size());
    }

    @Test
    public void operatorAnswersAUserFromTheChannelsTab() {
        db.collection("users").document("1").set(new UserForChat(1, "mario", "Mario", "Rossi", "mario.rossi@mail.example", null));
        db.collection("channels").document("2").set(new ChannelForChat(CompositionRoot.getChannelManager(app).getChannelDetail(2).blockingGet()));
        DocumentReference chat = db.collection("channels_chats").add(pair("1", "2")).getResult();
        chat.collection("thread").add(new Chat("user", "channel", "Do you have the new Eco novel?", System.currentTimeMillis() / 1000 - 600));
        signIn("operator", "operator1");
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        waitUntil(() -> fragment(main, ChatChannelFragment.class) != null);
        RecyclerView channels = fragment(main, ChatChannelFragment.class).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> channels.getChildCount() == 2);
        rowWithText(channels, "Libreria Navigli").performClick();
        ChatChannelActivity users = Robolectric.buildActivity(ChatChannelActivity.class, startedFrom(main, ChatChannelActivity.class)).setup().get();
        RecyclerView threads = users.findViewById(R.id.recycler_view);
        waitUntil(() -> rowWithText(threads, "Do you have the new Eco novel?") != null);
        rowWithText(threads, "Do you have the new Eco novel?").performClick();
        MessageChannelActivity answer = Robolectric.buildActivity(MessageChannelActivity.class, startedFrom(users, MessageChannelActivity.class)).setup().get();
        RecyclerView messages = answer.findViewById(R.id.recycler_view);
        waitUntil(() -> messages.getAdapter().getItemCount() == 1);
        send(answer, "Yes, it arrived this morning.");
        waitUntil(() -> messages.getAdapter().getItemCount() == 2 && BackendServer.sentFcmMessages().size() == 1);
        assertEquals("/topics/user_1", BackendServer.sentFcmMessages().get(0).get("to").getAsString());

        // the user opens his chat with the channel and sees the answer
        FirebaseAuth.getInstance().signOut();
        signIn("mario", "password1");
        Intent open = new Intent(app, MessageActivity.class).putExtra("com.dalteria.channel.object", CompositionRoot.getChannelManager(app).getChannelDetail(2).blockingGet());
        RecyclerView userView = Robolectric.buildActivity(MessageActivity.class, open).setup().get().findViewById(R.id.recycler_view);
        waitUntil(() -> userView.getAdapter().getItemCount() == 2);
        assertEquals("Yes, it arrived this morning.", lastMessage(chat));
    }

    @Test
    public void loginSubscribesChatTopicsAndAChatPushMarksTheChatUnread() {
        seedChatters();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sc_login_username_email)).setText("operator");
        ((EditText) login.findViewById(R.id.sc_login_password)).setText("operator1");
        login.findViewById(R.id.sc_login_button).performClick();
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 2);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("chat_channel_1", "chat_channel_2", "user_2")));

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push(service, "1", "1");
        waitUntil(() -> notifications().getAllNotifications().size() == 1);
        Intent[] target = Shadows.shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(MessageChannelActivity.class.getName(), target[target.length - 1].getComponent().getClassName());
        assertEquals(1, CompositionRoot.getUnreadNotificationsStore(app).getUnreadNotifications().size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> menuFragment(main).getListView().getAdapter() != null);
        assertEquals(R.drawable.badge_circle_notification_to_read, ((DrawerItem) menuFragment(main).getListView().getAdapter().getItem(5)).getImgResID());
    }

    @Test
    public void chatPushRules() {
        seedChatters();
        signIn("operator", "operator1");
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 2);
        UnreadNotificationsStore unread = CompositionRoot.getUnreadNotificationsStore(app);
        unread.add(new NotificationData("New message from Mario Rossi", "Hello?", 1, 1));
        // opening the chat clears its unread mark; its pushes are skipped while it is open
        Intent open = new Intent(app, MessageChannelActivity.class)
                .putExtra("com.dalteria.user.object", new UserForChat(1, "mario", "Mario", "Rossi", null, null))
                .putExtra("com.dalteria.channel.object", CompositionRoot.getChannelManager(app).getChannelDetail(1).blockingGet());
        org.robolectric.android.controller.ActivityController<MessageChannelActivity> chatScreen = Robolectric.buildActivity(MessageChannelActivity.class, open).setup();
        assertTrue(unread.getUnreadNotifications().isEmpty());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push(service, "1", "1");
        chatScreen.pause().stop();
        // another user's chat with a channel the operator does not run
        push(service, "3", "3");
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications().getAllNotifications().size());
        assertTrue(unread.getUnreadNotifications().isEmpty());

        // the user gets the channel's answers in his own chat screen
        signIn("mario", "password1");
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().isEmpty());
        push(service, "1", "1");
        waitUntil(() -> notifications().getAllNotifications().size() == 1);
        Intent[] target = Shadows.shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(MessageActivity.class.getName(), target[target.length - 1].getComponent().getClassName());
        // a push for somebody else's chat does not reuse the last target
        push(service, "3", "1");
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, notifications().getAllNotifications().size());
        assertEquals(1, unread.getUnreadNotifications().size());
    }

    @Test
    public void chatEntriesNeedAnAccountAndAChatEnabledChannel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenuRow(main, 5);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        ChannelDetailActivity guestView = channelScreen("2");
        guestView.findViewById(R.id.btn_chat).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(guestView.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));

        signIn("mario", "password1");
        ChannelDetailActivity gym = channelScreen("3");
        gym.findViewById(R.id.btn_chat).performClick();
        TextView alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
        assertEquals(app.getString(R.string.chat_not_available), alert.getText().toString());
        assertNull(Shadows.shadowOf(gym).getNextStartedActivity());
        ChannelDetailActivity bookshop = channelScreen("2");
        bookshop.findViewById(R.id.btn_chat).performClick();
        waitUntil(() -> Shadows.shadowOf(bookshop).peekNextStartedActivity() != null);
        assertEquals(2, ((Channel) startedFrom(bookshop, MessageActivity.class).getSerializableExtra("com.dalteria.channel.object")).getId());

        // the channel's operator gets the list of users who wrote instead
        FirebaseAuth.getInstance().signOut();
        signIn("operator", "operator1");
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 2);
        ChannelDetailActivity own = channelScreen("2");
        own.findViewById(R.id.btn_chat).performClick();
        startedFrom(own, ChatChannelActivity.class);
    }

    private ChannelDetailActivity channelScreen(String channelId) {
        ChannelDetailActivity screen = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent(app, ChannelDetailActivity.class).putExtra("com.dalteria.channel.id", channelId)).setup().get();
        TextView name = screen.findViewById(R.id.channelName);
        waitUntil(() -> name.getText().length() > 0);
        return screen;
    }

    @Test
    public void startSubscribesChatEnabledChannelsAndLeavesTheOthers() {
        SharedPreferenceUtil.needToUpdateSharedPreferences(); // the app has run before: no wipe at this start
        signIn("operator", "operator1");
        // stored by an earlier session; since then the bookshop turned its chat off
        FirebaseMessagingUtils.subscribeToChannelTopics(app);
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 2);
        for (JsonElement property : BackendServer.state().channel(2).getAsJsonArray("properties")) {
            if (property.getAsJsonObject().get("propertyName").getAsString().equals("IsChatEnabled")) {
                property.getAsJsonObject().addProperty("propertyValue", "False");
            }
        }
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitUntil(() -> CompositionRoot.getMyChannelsStore(app).getMyChannels().size() == 1);
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.contains("chat_channel_1"));
        assertFalse(topics.contains("chat_channel_2"));
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void seedChatters() {
        db.collection("users").document("1").set(new UserForChat(1, "mario", "Mario", "Rossi", null, null));
        db.collection("users").document("3").set(new UserForChat(3, "luca", "Luca", "", null, null));
        for (int id = 1; id <= 3; id++) {
            db.collection("channels").document(String.valueOf(id)).set(new ChannelForChat(CompositionRoot.getChannelManager(app).getChannelDetail(id).blockingGet()));
        }
    }

    private static void push(MyFirebaseMessagingService service, String userId, String channelId) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("user_id", userId).putExtra("channel_id", channelId)
                .putExtra("title", "New message").putExtra("message", "Hello?");
        service.onStartCommand(message, 0, 1);
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static EditText send(android.app.Activity screen, String text) {
        // the screen listens for messages stamped after it opened (in seconds)
        long opened = System.currentTimeMillis() / 1000;
        waitUntil(() -> System.currentTimeMillis() / 1000 > opened);
        EditText input = screen.findViewById(R.id.text_send);
        input.setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        return input;
    }

    private static Object lastMessage(DocumentReference chat) {
        return chat.collection("thread").orderBy("timestamp", Query.Direction.DESCENDING).limit(1).get().getResult().getDocuments().get(0).get("message");
    }

    private static Intent startedFrom(android.app.Activity from, Class<?> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private void openMenuRow(MainActivity main, int row) {
        main.getSlidingMenu().showMenu();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = menuFragment(main).getListView();
        menu.performItemClick(menu.getChildAt(row), row, row);
    }

    private UserProfile signIn(String username, String password) {
        String token = CompositionRoot.getUserContactManager(app).authentication(username, password).blockingGet().getAccessToken();
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        CompositionRoot.unsetAuthenticatedClientProvider();
        UserProfile profile = CompositionRoot.getUserContactManager(app).getProfile().blockingGet();
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.profile", ObjectUtil.convertToString(profile));
        return profile;
    }

    private static Map<String, Object> pair(String userId, String channelId) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("user_id", userId);
        pair.put("channel_id", channelId);
        return pair;
    }

    private static BirdMenuFragment menuFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BirdMenuFragment) return (BirdMenuFragment) f;
        }
        throw new AssertionError("no menu");
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
