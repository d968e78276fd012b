/*
 * Shows one conversation thread between a user and a channel, stored in Firestore under a
 * "channels_chats" document whose "thread" subcollection holds the messages. onCreate reads the
 * user and channel from the intent, asks the channel API whether chat is allowed, clears matching
 * unread notifications and builds the list, then readMessages finds or creates the conversation
 * document. From that document it loads the newest page, starts a live listener for later
 * messages, and keeps the cursor that getPreviousMessages uses when the list is scrolled to its
 * top. The chats list, the adapter, documentReference and startAfter are shared by all these
 * callbacks, and sends only reach Firestore once documentReference has been set.
 */
package com.dalteria.core.activity.chat;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.domain.FirebaseNotificationManager;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Property;
import com.dalteria.core.model.chat.Chat;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.model.firebaseNotification.NotificationSender;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.ListAdapter.MessageAdapter;
import com.dalteria.core.utils.RecyclerViewUtils.RecyclerSectionItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every Firestore and Rx callback below writes into the same fields, so the field values depend on
 * which callback ran last.
 */
public class MessageChannelActivity extends BaseActivity {

    /**
     * Messages kept in ascending timestamp order, so the oldest is at index 0. The adapter and the
     * section callback read this same list instance.
     */
    List<Chat> chats;
    MessageAdapter messageAdapter;

    UserForChat user;
    Channel channel;

    /**
     * Paging cursor: the oldest message snapshot fetched so far, because pages are read newest
     * first. Null stops getPreviousMessages from fetching.
     */
    DocumentSnapshot startAfter;
    /**
     * Page size used for both the first load and each older page.
     */
    int LIMIT = 50;
    /**
     * The conversation document for this user and channel. It stays null until the lookup in
     * readMessages completes.
     */
    DocumentReference documentReference;
    /**
     * Handle for the live new-message listener, removed in onDestroy.
     */
    ListenerRegistration listenerRegistration;

    TextView btn_send;
    EditText text_send;

    RecyclerView recyclerView;

    FirebaseNotificationManager firebaseNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        firebaseNotificationManager = CompositionRoot.getFirebaseNotificationManager(this);
        // Both objects come in as serializable intent extras under fixed keys. If either is
        // absent, the screen cannot work.
        user = (UserForChat) getIntent().getSerializableExtra("com.dalteria.user.object");

        channel = (Channel) getIntent().getSerializableExtra("com.dalteria.channel.object");

        // Returning here keeps every later step, which dereferences user and channel, from
        // running.
        if (user == null || channel == null) {
            finish();
            return;
        }

        // Runs asynchronously. Its result is delivered on the main thread and therefore after
        // onCreate returns, by which time text_send has been looked up.
        loadChannelDetailFromAPI(channel.getId());

        // Entering the conversation counts as reading it, so stored notifications for this channel
        // and user pair are dropped.
        removeUnreadNotifications(this, channel.getId(), user.getId());

        actionbarCustomization();

        // Sticky bar
        List<Channel> myChannels = CompositionRoot.getMyChannelsStore(this).getMyChannels();

        // The banner is shown only when the stored list of the user's own channels has at least
        // one entry. Otherwise the whole sticky layout is removed from the layout pass.
        if (myChannels != null && myChannels.size() > 0) {
            TextView text = findViewById(R.id.sticky_text);
            String message = String.format("%s %s", getString(R.string.interacting_like), channel.getName());
            Spannable spannable = new SpannableStringBuilder(message);
            // Bold starts right after the prefix
            // text, so the separating space and the channel name are both bold. With a 10-char
            // prefix and name "Gym", bold covers indices 10 to 14.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.interacting_like).length(), message.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            text.setText(spannable);
        } else {
            findViewById(R.id.sticky_layout).setVisibility(View.GONE);
        }

        btn_send = findViewById(R.id.btn_send);
        text_send = findViewById(R.id.text_send);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Items fill from the bottom, so with the list in ascending order the newest message sits
        // at the bottom of the screen.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is false once the list cannot move further up. Reaching
                // the top therefore asks for the next older page.
                if (!recyclerView.canScrollVertically(-1)) {
                    getPreviousMessages();
                }
            }
        });

        // The input is cleared on every tap, including when it was empty and nothing was sent.
        btn_send.setOnClickListener(v -> {
            String msg = text_send.getText().toString();

            if (!msg.isEmpty()) {
                // The sender and receiver roles are fixed strings. Messages typed on this screen
                // are always stored as sent by "channel" to "user".
                sendMessage("channel", "user", msg);
            }

            text_send.setText("");
        });
        readMessages(String.valueOf(user.getId()), String.valueOf(channel.getId()));
    }

    /**
     * Removes each stored notification whose channel id and user id both equal the given ones.
     * Null entries and a null list are skipped.
     */
    private void removeUnreadNotifications(Context context, int channelId, int userId) {
        UnreadNotificationsStore unreadNotificationsStore = CompositionRoot.getUnreadNotificationsStore(context);

        List<NotificationData> unreadNotifications = unreadNotificationsStore.getUnreadNotifications();
        if (unreadNotifications != null) {
            for (NotificationData unreadNotification : unreadNotifications) {
                if (unreadNotification != null &&
                        unreadNotification.getChannel_id() == channelId &&
                        unreadNotification.getUser_id() == userId) {
                    unreadNotificationsStore.remove(unreadNotification);
                }
            }
        }
    }

    private void actionbarCustomization() {
        ActionBar actionBar = getActionBar();

        View mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        TextView mTitleTextView = mCustomView.findViewById(R.id.title_text);
        // The title shows the chat partner's first and last name joined by a space.
        mTitleTextView.setText(String.format("%s %s", user.getFirstname(), user.getLastname()));

        ImageView backArrowImageView = mCustomView.findViewById(R.id.drawer);
        backArrowImageView.setImageResource(R.mipmap.back_icon);
        // The back arrow closes the screen with the same slide animation as the system back key.
        backArrowImageView.setOnClickListener(e -> {
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        });

        // Only the custom view is displayed, replacing the default title and home elements.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(mCustomView);
    }

    /**
     * Writes one message into the thread, then pushes a notification about it.
     */
    private void sendMessage(String sender, String receiver, String message) {

        // Timestamps are whole seconds since the epoch, matching the second-based queries and the
        // section headers.
        Chat mChat = new Chat(sender, receiver, message, System.currentTimeMillis() / 1000);

        // Until readMessages has found or created the conversation document, nothing is written
        // and no notification is sent.
        if (documentReference != null) {
            documentReference.collection("thread").add(mChat);

            NotificationData notificationData = new NotificationData(String.format("%s %s", getString(R.string.new_message_from), channel.getName()), message, channel.getId(), user.getId());
            // The push goes to a per-user topic, so a user with id 42 is notified on
            // "/topics/user_42".
            String topic = String.format("/topics/user_%d", user.getId());

            NotificationSender notificationSender = new NotificationSender(notificationData, topic);
            // The request runs on an io thread and its outcome is only logged. A failed
            // notification does not undo the message already added.
            cd().add(firebaseNotificationManager.sendNotification(notificationSender)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> System.out.println("notification sent success"),
                            error -> {
                                System.out.println("notification sent error");
                                error.printStackTrace();
                            }));
        }

    }

    /**
     * Finds the conversation document by its user_id and channel_id string fields, creating it if
     * needed, and then loads the messages. Each call builds a fresh list, adapter and decoration.
     */
    private void readMessages(final String userId, final String channelId) {

        final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

        chats = new ArrayList<>();
        messageAdapter = new MessageAdapter(MessageChannelActivity.this, chats, "channel");

        // Draws date headers above the first message of each day, reading the same chats list the
        // adapter shows.
        RecyclerView.ItemDecoration sectionItemDecoration =
                new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                        false,
                        getSectionCallback(chats));

        recyclerView.addItemDecoration(sectionItemDecoration);
        recyclerView.setAdapter(messageAdapter);

        firebaseFirestore.collection("channels_chats")
                .whereEqualTo("user_id", userId)
                .whereEqualTo("channel_id", channelId)
                .get()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // If several documents match, the last one returned becomes the conversation.
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        documentReference = document.getReference();
                    }

                    if (null == documentReference) {
                        // No chat document yet: create it and query again
                        Map<String, Object> chatInfo = new HashMap<>();
                        chatInfo.put("user_id", userId);
                        chatInfo.put("channel_id", channelId);
                        // Once the document is added, the re-run builds a new chats list, adapter
                        // and decoration and attaches them to the RecyclerView.
                        firebaseFirestore.collection("channels_chats")
                                .add(chatInfo)
                                .addOnSuccessListener(reference -> {
                                    // The re-run adds its own decoration, so removing this one
                                    // keeps a single set of headers from being drawn.
                                    recyclerView.removeItemDecoration(sectionItemDecoration);
                                    readMessages(userId, channelId);
                                });
                    } else {
                        // Load top 50
                        documentReference.collection("thread")
                                .orderBy("timestamp", Query.Direction.DESCENDING)
                                .limit(LIMIT)
                                .get()
                                .addOnCompleteListener(message_task -> {
                                    if (!message_task.isSuccessful()) {
                                        return;
                                    }
                                    // Clearing first keeps this page from being added on top of
                                    // earlier contents.
                                    chats.clear();
                                    final List<DocumentSnapshot> documentSnapshots = message_task.getResult().getDocuments();

                                    if (documentSnapshots.size() > 0) {
                                        // The query is descending, so the last snapshot is the
                                        // oldest of the 50 and becomes the cursor for the next
                                        // older page.
                                        startAfter = documentSnapshots.get(documentSnapshots.size() - 1);
                                    } else {
                                        startAfter = null;
                                    }
                                    for (DocumentSnapshot document : documentSnapshots) {
                                        Chat chat = document.toObject(Chat.class);
                                        chats.add(chat);
                                    }

                                    // Re-sorts ascending. Timestamps 1700000300 and 1700000100
                                    // differ by 200, so the older one moves before the newer.
                                    // Seconds keep this difference well inside int range for
                                    // realistic spans.
                                    Collections.sort(chats, (chat1, chat2) -> (int) (chat1.getTimestamp() - chat2.getTimestamp()));

                                    runOnUiThread(() -> messageAdapter.notifyDataSetChanged());
                                });

                        // add listener for new message
                        Set<DocumentReference> shown = new HashSet<>();
                        // Only messages stamped after this moment, in seconds, are delivered here.
                        // Older ones come through the page queries.
                        listenerRegistration = documentReference.collection("thread")
                                .whereGreaterThan("timestamp", System.currentTimeMillis() / 1000)
                                .addSnapshotListener((value, error) -> {
                                    if (error != null) {
                                        return;
                                    }
                                    // The earlier size tells whether this snapshot added anything.
                                    int count = chats.size();
                                    // Each snapshot holds every new message; those not shown yet
                                    // are appended to the list.
                                    for (DocumentSnapshot document : value.getDocuments()) {
                                        // A snapshot repeats messages it already delivered. Adding
                                        // by document reference to the set lets each message
                                        // through only once.
                                        if (shown.add(document.getReference())) {
                                            chats.add(document.toObject(Chat.class));
                                        }
                                    }
                                    // Refreshing and jumping to the last row happens only when at
                                    // least one message was appended, so repeated snapshots do not
                                    // move the view.
                                    if (chats.size() > count) {

                                        runOnUiThread(() -> {
                                            messageAdapter.notifyDataSetChanged();
                                            // Follows the newest message to the bottom of the
                                            // list.
                                            recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
                                        });

                                    }
                                });
                    }
                });
    }

    /**
     * Loads the page of messages older than startAfter and puts them in front of the list.
     */
    private void getPreviousMessages() {

        // A null cursor means the first page has not arrived yet, the last fetch returned no
        // messages, or the next fetch is on its way.
        if (null == startAfter) {
            return;
        }
        DocumentSnapshot after = startAfter;
        // Clearing the cursor before the request means further scroll events at the top do not
        // start a second fetch for the same page.
        startAfter = null;

        documentReference.collection("thread")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(after)
                .limit(LIMIT)
                .get()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        // the page can be asked for again
                        startAfter = after;
                        return;
                    }
                    final List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                    if (documentSnapshots.size() > 0) {
                        // After the first page of 50, this page holds the 51st to 100th newest
                        // messages, and its last snapshot becomes the new cursor. An empty page
                        // leaves the cursor null and ends paging.
                        startAfter = documentSnapshots.get(documentSnapshots.size() - 1);
                    } else {
                        startAfter = null;
                    }

                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        Chat chat = document.toObject(Chat.class);
                        chats.add(chat);
                    }

                    // The fetched messages are all older than those already held, so sorting moves
                    // them to the front of the list.
                    Collections.sort(chats, (chat1, chat2) -> (int) (chat1.getTimestamp() - chat2.getTimestamp()));

                    runOnUiThread(() -> {
                        // The new rows are reported as inserted at positions 0 to size minus 1,
                        // which matches where the sort placed them.
                        messageAdapter.notifyItemRangeInserted(0, documentSnapshots.size());
                    });
                });
    }

    /**
     * Header rules for the decoration, based on the calendar day of each message in the given
     * list.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(List<Chat> chats) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                if (position >= chats.size()) {
                    return false;
                }

                // The first message always opens a section.
                if (position == 0) {
                    return true;
                }

                // Stored seconds are multiplied by 1000 because DateFormat takes milliseconds.
                String date = DateFormat.format("dd-MM-yyyy", chats.get(position).getTimestamp() * 1000).toString();
                String previousDate = DateFormat.format("dd-MM-yyyy", chats.get(position - 1).getTimestamp() * 1000).toString();

                // Messages at 23:59 on one day and 00:01 the next format to different dates, so
                // the second one starts a new section.
                return !date.equals(previousDate);
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                // Positions beyond the list, which the decoration may ask about, get an empty
                // header.
                if (position >= chats.size()) {
                    return "";
                }
                return DateFormat.format("dd-MM-yyyy", chats.get(position).getTimestamp() * 1000).toString();
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation matches the one used by the action bar back arrow.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Without removing the registration, the snapshot listener would keep calling back into
        // this destroyed screen.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        super.onDestroy();
    }

    /**
     * Fetches the channel's current details on an io thread. Errors are only logged, which leaves
     * the input enabled.
     */
    private void loadChannelDetailFromAPI(int channelId) {
        final ChannelManager channelManager = CompositionRoot.getChannelManager(this);

        cd().add(channelManager.getChannelDetail(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onChannelDetailSuccess,
                        error -> {
                            System.out.println("channel detail error");
                            error.printStackTrace();
                        }));

    }

    /**
     * Decides from the fetched channel, not the intent copy, whether typing is allowed.
     */
    private void onChannelDetailSuccess(Channel channel) {

        boolean isChatEnabled = false;
        if (channel != null && channel.getProperties() != null) {
            for (Property property : channel.getProperties()) {
                // If the property appears more than once, the last occurrence decides.
                if (property.getPropertyName().equals("IsChatEnabled")) {
                    isChatEnabled = property.getPropertyValue().equalsIgnoreCase("True");
                }
            }
        }

        // Chat stays usable only when the channel exists, its status is "Active" in any letter
        // case, and IsChatEnabled is "True" in any letter case.
        if (channel == null || !channel.getStatus().equalsIgnoreCase("Active") || !isChatEnabled) {
            // With the field disabled it stays empty, so a tap on send finds an empty message and
            // sends nothing.
            text_send.setClickable(false);
            text_send.setEnabled(false);
            Toast.makeText(this, getString(R.string.chat_not_available), Toast.LENGTH_SHORT).show();
        }
    }
}
