/*
 * Shows and sends chat messages for one channel, stored in Firestore. onCreate needs a Channel in
 * the intent and closes the screen without one; it then sets up the action bar, asks the API for
 * channel details (which may disable input), clears matching unread notifications and calls
 * readMessages. readMessages finds or creates a pairing document in "channels_chats" for the user
 * and channel, whose "thread" subcollection holds the messages. It loads the newest page, and
 * scrolling to the top fetches older pages through the startAfter cursor, while a snapshot
 * listener appends new messages. sendMessage writes to the same thread and pushes a topic
 * notification, but only once that pairing document is known.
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
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.chat.ChannelForChat;
import com.dalteria.core.model.chat.Chat;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.model.firebaseNotification.NotificationSender;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.ListAdapter.MessageAdapter;
import com.dalteria.core.utils.RecyclerViewUtils.RecyclerSectionItemDecoration;
import com.dalteria.core.utils.SharedPreferenceUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageActivity extends BaseActivity
{
    TextView btn_send;
    EditText text_send;
    RecyclerView recyclerView;

    MessageAdapter messageAdapter;
    List<Chat> chats;
    Channel channel;
    UserProfile userProfile;

    /**
     * Snapshot of the oldest message loaded so far, used as the query cursor for the next older
     * page; null when nothing more can be asked for.
     */
    DocumentSnapshot startAfter;
    /**
     * Page size for both the first load and each older page.
     */
    int LIMIT = 50;
    /**
     * Pairing document in "channels_chats" for this user and channel; set asynchronously by
     * readMessages and null until then.
     */
    DocumentReference documentReference;
    ListenerRegistration listenerRegistration;
    FirebaseNotificationManager firebaseNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_message);
        firebaseNotificationManager = CompositionRoot.getFirebaseNotificationManager(this);
      
        // The return stops the rest of onCreate from running with a null channel after finish is
        // called.
        if ((channel = (Channel) getIntent().getSerializableExtra("com.dalteria.channel.object")) == null) {
            finish();
            return;
        }
        actionbarCustomization();
        
        // Runs asynchronously; onChannelDetailSuccess may disable the input after the screen is
        // already shown.
        loadChannelDetailFromAPI(channel.getId());
        userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
        removeUnreadNotifications(this, channel.getId(), userProfile.getUserId());
        List<Channel> myChannels = CompositionRoot.getMyChannelsStore(this).getMyChannels();
        // The sticky banner is shown only when the user's channel store holds at least one
        // channel; otherwise the whole sticky layout is hidden.
        if (myChannels != null && myChannels.size() > 0) {
            TextView textView = findViewById(R.id.sticky_text);
            String str = String.format("%s %s %s", getString(R.string.interacting_like), userProfile.getFirstname(), userProfile.getLastname());
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
            // Bolding starts right after the prefix and runs to the end. If the prefix has 12
            // characters, bold covers index 12 onward: the space and both names.
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.interacting_like).length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableStringBuilder);
        } else {
            findViewById(R.id.sticky_layout).setVisibility(View.GONE);
        }

        btn_send  = findViewById(R.id.btn_send);

        text_send = findViewById(R.id.text_send);

      //###recycler-view

        recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		// Stacking from the end keeps the list anchored to the bottom, where the newest messages
		// sit after the ascending sort.
		linearLayoutManager.setStackFromEnd(true);
		recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A value of false means the list is at its very top. Each scroll event there
                // calls getPreviousMessages, and its cursor check stops repeated calls from
                // sending duplicate requests.
                if (!recyclerView.canScrollVertically(-1)) {
                    getPreviousMessages();
                }
            }
        });

        btn_send.setOnClickListener(v -> {

            String message = text_send.getText().toString();
            // Empty text is not sent, but the field is cleared either way. Sender and receiver are
            // fixed strings, and the same "user" string is given to the adapter.
            if (!message.isEmpty()){
                sendMessage("user", "channel", message);
            }
            text_send.setText("");
        });

        // The user id and channel id, as strings, are the keys used to look up the pairing
        // document.
        readMessages(String.valueOf(userProfile.getUserId()), String.valueOf(channel.getId()));
    }

    /**
     * Removes every stored unread notification whose channel id and user id both match.
     */
    private void removeUnreadNotifications(Context context, int channelId, int userId) {
        UnreadNotificationsStore unreadNotificationsStore = CompositionRoot.getUnreadNotificationsStore(context);
        List<NotificationData> unreadNotifications = unreadNotificationsStore.getUnreadNotifications();
        if (unreadNotifications != null) {
            for (NotificationData notificationData : unreadNotifications) {
                if (notificationData != null && notificationData.getChannel_id() == channelId && notificationData.getUser_id() == userId) {
                    unreadNotificationsStore.remove(notificationData);
                }
            }
        }
    }
  
  private void actionbarCustomization()
  {
    View custView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar,null);

    TextView title_text = custView.findViewById(R.id.title_text);
      title_text.setText(channel.getName());
    ImageView drawer = custView.findViewById(R.id.drawer);
    drawer.setImageResource(R.mipmap.back_icon);
    drawer.setOnClickListener(view -> {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    });
    // With DISPLAY_SHOW_CUSTOM, the inflated view is shown in place of the standard title.
    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    getActionBar().setCustomView(custView);
  }
  
  private void sendMessage(String sender, String receiver, String message)
  {
    // The timestamp is in epoch seconds, the unit that the queries and the section headers expect.
    Chat chat = new Chat(sender, receiver, message, System.currentTimeMillis()/1000);
    // Until readMessages has resolved the pairing document, a message is neither written nor
    // notified.
    if (documentReference != null)
    {
      // The write is not awaited, so the notification below goes out whatever the write's outcome.
      // The live listener in readMessages shows the new message if its second is later than the
      // listener's start.
      documentReference.collection("thread").add(chat);
      NotificationData notification = new NotificationData(
              String.format("%s %s %s", getString(R.string.new_message_from), userProfile.getFirstname(), userProfile.getLastname()),
              message,
              channel.getId(),
              userProfile.getUserId());
      // The topic name carries the channel id: channel 42 gives "/topics/chat_channel_42".
      String topicUrl = String.format("/topics/chat_channel_%d", channel.getId());
      NotificationSender notificationSender = new NotificationSender(notification, topicUrl);
      // The request runs on an IO thread and its result is handled on the main thread; both
      // success and failure are only printed.
      cd().add(firebaseNotificationManager.sendNotification(notificationSender)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(token -> System.out.println("notification sent success"),
                      throwable -> {
                        System.out.println("notification sent error");
                        throwable.printStackTrace();
                      }));
    }
  }
  
  /**
   * Called with the user id and channel id as strings.
   */
  private void readMessages(String sender, String receiver)
  {
    FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
    
    ChannelForChat channelForChat = new ChannelForChat(channel);
    // Writes this channel's document in "channels" on each call, replacing what was stored there.
    firebaseFirestore.collection("channels").document(String.valueOf(channel.getId()))
            .set(channelForChat);
    
    // One list is shared by the adapter and the section callback, so headers are computed over the
    // same rows that are shown.
    chats = new ArrayList<>();
    messageAdapter = new MessageAdapter(this, chats, "user");
    RecyclerSectionItemDecoration sectionItemDecoration =
        new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), false
            , getSectionCallback(chats));
		recyclerView.addItemDecoration(sectionItemDecoration);
		recyclerView.setAdapter(messageAdapter);
    
    firebaseFirestore.collection("channels_chats").whereEqualTo("user_id", sender)
       .whereEqualTo("channel_id", receiver)
       .get()
       .addOnCompleteListener(task ->
       {
         if (!task.isSuccessful()) return;
         // If several pairing documents match, the last one in the result is used.
         for (DocumentSnapshot queryDocumentSnapshot : task.getResult().getDocuments())
         {
            documentReference = queryDocumentSnapshot.getReference();
         }
         if (documentReference == null) //create new, if  not present.
         {
            Map<String, String> firebaseChannelObject = new HashMap<>();
            firebaseChannelObject.put("user_id", sender);
            firebaseChannelObject.put("channel_id", receiver);
            // Once the pairing document is added, the lookup runs again so that the new document
            // is found and used; the repeat sets up the list again, with its own decoration.
            firebaseFirestore.collection("channels_chats").add(firebaseChannelObject).addOnSuccessListener(reference -> {
              recyclerView.removeItemDecoration(sectionItemDecoration);
              readMessages(sender, receiver);
            });
         }
         else
         {
           // Fetches the newest LIMIT messages in descending order. Because of that order, the
           // last document is the oldest loaded and becomes the paging cursor.
           documentReference.collection("thread").orderBy("timestamp", Query.Direction.DESCENDING).limit(LIMIT)
                   .get().addOnCompleteListener(task1 -> {
                     if (!task1.isSuccessful()) return;
                     // Clearing first means a repeated completion replaces the list instead of
                     // adding to it.
                     chats.clear();
                     List<DocumentSnapshot> documents = task1.getResult().getDocuments();
                     if (documents.size() > 0) {
                       startAfter = documents.get(documents.size()-1);
                     } else {
                       startAfter = null;
                     }
                     for (DocumentSnapshot documentReference : documents) {
                       Chat chat = documentReference.toObject(Chat.class);
                       chats.add(chat);
                     }
                     // Sorts ascending by timestamp using the difference: for 100 and 160 it
                     // returns -60, so the earlier message comes first.
                     Collections.sort(chats, (chat, t1) -> (int) (chat.getTimestamp() - t1.getTimestamp()));
                     runOnUiThread(() -> {
                       messageAdapter.notifyDataSetChanged();
                     });
                   });
           // Only messages stamped after this moment (in epoch seconds) are watched, so the
           // history page above is not delivered twice. Each snapshot holds every watched message;
           // those not shown yet are appended.
           Set<DocumentReference> shown = new HashSet<>();
           listenerRegistration = documentReference.collection("thread").whereGreaterThan("timestamp", System.currentTimeMillis()/1000).addSnapshotListener((value, e) -> {
             // A failed snapshot is skipped; the listener stays registered.
             if (e != null) return;
             // The size before the loop shows whether anything new was added; only then is the
             // list refreshed and scrolled to its last item.
             int count = chats.size();
             for (DocumentSnapshot document : value.getDocuments()) {
               // Set.add returns false for a reference already seen, so each live message is
               // appended once, at the end and without re-sorting.
               if (shown.add(document.getReference())) {
                 chats.add(document.toObject(Chat.class));
               }
             }
             if (chats.size() > count) {
               runOnUiThread(() -> {
                 messageAdapter.notifyDataSetChanged();
                 recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
               });
             }
           });
         }
       });
  }

  private void getPreviousMessages() {
    // A null cursor means the first page is not loaded yet, no older messages remain, or the
    // next older page is on its way.
    if (startAfter == null) return;
    // Clearing the field marks a request as in flight, while the local copy drives the query and
    // is restored if it fails.
    DocumentSnapshot after = startAfter;
    startAfter = null;
    documentReference.collection("thread").orderBy("timestamp", Query.Direction.DESCENDING).startAfter(after).limit(LIMIT)
            .get().addOnCompleteListener(task1 -> {
              if (!task1.isSuccessful()) {
                // the page can be asked for again
                startAfter = after;
                return;
              }
              List<DocumentSnapshot> result = task1.getResult().getDocuments();
              // The last document of this descending page is its oldest and becomes the next
              // cursor; an empty page leaves null, which ends paging.
              if (result.size() > 0) {
                startAfter = result.get(result.size()-1);
              } else {
                startAfter = null;
              }
              for (DocumentSnapshot documentSnapshot : task1.getResult().getDocuments()) {
                Chat chat = documentSnapshot.toObject(Chat.class);
                chats.add(chat);
              }
              // Older messages are appended and then sorted, which moves them to the front of the
              // list.
              Collections.sort(chats, (chat, t1) -> (int) (chat.getTimestamp() - t1.getTimestamp()));
              runOnUiThread(() -> {
                // After sorting, the older rows sit at the top, so they are reported as inserted
                // there: with 50 shown and 20 loaded, positions 0 to 19 are new and the earlier
                // rows shift to 20 to 69.
                messageAdapter.notifyItemRangeInserted(0, result.size());
              });
            });
  }

  /**
   * Day headers are computed from the shared list at draw time, so they follow any change to it.
   */
  private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(List<Chat> chatsList) {
    return new RecyclerSectionItemDecoration.SectionCallback() {
      @Override
      public boolean isSection(int position) {
        // Positions past the end of the list never start a section.
        if (position >= chatsList.size()) {
          return false;
        }
        if (position == 0) {
          return true;
        }
        // A row starts a section when its local date, from seconds times 1000 as dd-MM-yyyy,
        // differs from the previous row's. Messages at 23:59 and 00:01 on consecutive days split
        // into two sections.
        return !DateFormat.format("dd-MM-yyyy", chatsList.get(position).getTimestamp()*1000L).toString().equals(DateFormat.format("dd-MM-yyyy", chatsList.get(position-1).getTimestamp()*1000L).toString());
      }

      @Override
      public CharSequence getSectionHeader(int position) {
        if (position >= chatsList.size()) {
          return "";
        }
        // The header text uses the same date format as the comparison in isSection.
        return DateFormat.format("dd-MM-yyyy", chatsList.get(position).getTimestamp()*1000L).toString();
      }
    };
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // Plays the same slide-out animation as the custom back icon.
    overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
  }

  @Override
  protected void onDestroy()
  {
    // The listener exists only once the pairing document was found; removing it stops snapshots
    // arriving after the screen is destroyed.
    if (listenerRegistration != null)
    {
      listenerRegistration.remove();
    }
    super.onDestroy();
  }

  private void loadChannelDetailFromAPI(int channelId)
  {
    // Fetches the channel detail off the main thread and handles the result on the main thread;
    // errors are only printed.
    ChannelManager channelManager = CompositionRoot.getChannelManager(this);
    cd().add(channelManager.getChannelDetail(channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onChannelDetailSuccess,
                    throwable -> {
                      System.out.println("channel detail error");
                      throwable.printStackTrace();
                    }));

  }

  private void onChannelDetailSuccess(Channel channel) {
    // The last "IsChatEnabled" property decides the flag, which stays false when the channel or
    // its properties are missing.
    boolean isChatEnabled = false;
    if (channel != null) {
      if (channel.getProperties() != null) {
        for (Property property : channel.getProperties()) {
          if (property.getPropertyName().equals("IsChatEnabled")) {
            isChatEnabled = property.getPropertyValue().equalsIgnoreCase("True");
          }
        }
      }
    }
    // Because && binds before ||, input is disabled when a non-null channel is not "Active", or
    // whenever the chat flag is not "True". A null channel therefore also disables input.
    if (channel != null && !channel.getStatus().equalsIgnoreCase("Active") || !isChatEnabled) {
      text_send.setClickable(false);
      text_send.setEnabled(false);
      Toast.makeText(this, getString(R.string.chat_not_available), Toast.LENGTH_SHORT).show();
    }
  }
}
