/*
 * Lists the chat threads of one channel, which is passed in as a serialized Channel extra. Each
 * time the screen resumes, readThreads queries the channel's chat documents, loads each chat's
 * user, and reads its newest message. It collects these into a list that is sorted newest first
 * and shown through a UserThreadAdapter. Tapping a row opens MessageChannelActivity with that user
 * and the channel.
 */
package com.dalteria.core.activity.chat;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.dalteria.R;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.model.chat.UserThread;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.ListAdapter.UserThreadAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChatChannelActivity extends BaseActivity {
    
    private ProgressBar progressBar;
    private View emptyState;
    private RecyclerView recyclerView;
    
    /**
     * This field is required. Without it onCreate finishes at once, and onResume uses it to build
     * the query.
     */
    private Channel channel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_chat);

        actionbarCustomization();

        channel = (Channel) getIntent().getSerializableExtra("com.dalteria.channel.object");
        // Finishing in onCreate means onResume is not reached, so channel is non-null wherever it
        // is read later.
        if (channel == null) {
            finish();
            return;
        }

        progressBar = findViewById(R.id.progressBar);
        emptyState = findViewById(R.id.empty_state);
        recyclerView = findViewById(R.id.recycler_view);
        // The RecyclerView's size does not depend on its content, so adapter changes don't
        // re-measure it.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The divider follows the layout manager's orientation, which is vertical by default.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // read chat threads
        String channelId = String.valueOf(channel.getId());
        // Reloading on every resume also refreshes the last messages after returning from a
        // conversation.
        readThreads(channelId);
        
    }
    
    /**
     * Runs three nested Firestore reads: the channel's chats, then each chat's user, then that
     * chat's newest thread message. The results are joined in a list captured by the callbacks.
     */
    private void readThreads(String channelId) {

        progressBar.setVisibility(View.VISIBLE);

        // A fresh list is created on each reload, so threads from an earlier load are never mixed
        // in, and a row click reads the list its adapter shows.
        List<UserThread> threads = new ArrayList<>();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Firestore equality is type-sensitive, so channel_id must be stored as a string to match.
        db.collection("channels_chats")
                .whereEqualTo("channel_id", channelId)
                .get()
                .addOnCompleteListener(channelChat -> {
                    // This one iterator is shared by the loop and every nested callback. A failed
                    // query yields an empty iterator.
                    Iterator<DocumentSnapshot> iterator = channelChat.isSuccessful() ? channelChat.getResult().getDocuments().iterator() : Collections.emptyIterator();
                    // A channel with no chat documents, or whose query failed, shows the empty
                    // state, and no further queries run.
                    if (!iterator.hasNext()) {
                        progressBar.setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                    }
                    
                    // The loop runs synchronously and issues one user read per chat document, so
                    // it has exhausted the iterator before any nested callback runs on the main
                    // thread.
                    while (iterator.hasNext()) {
                        
                        DocumentSnapshot chat = iterator.next();
                        // Each chat gets its own UserThread, captured by its callbacks. It is
                        // added to the list only once its last message is read.
                        UserThread thread = new UserThread();
                        
                        String userId = (String) chat.get("user_id");
                        db.collection("users")
                                .document(userId)
                                .get()
                                .addOnCompleteListener(user -> {

                                    UserForChat userForChat = user.isSuccessful() ? user.getResult().toObject(UserForChat.class) : null;
                                    // A chat whose user document does not map to a user, or cannot
                                    // be read, is never added to the list.
                                    if (userForChat == null) {
                                        // The empty state is shown only if nothing has been
                                        // collected yet; otherwise the list built so far stays.
                                        if (threads.size() == 0) {
                                            progressBar.setVisibility(View.GONE);
                                            emptyState.setVisibility(View.VISIBLE);
                                        }
                                        return;
                                    }
                                    
                                    thread.setUserForChat(userForChat);
                                    
                                    // getting what is the latest message and at what time is it sent
                                    chat.getReference()
                                            .collection("thread")
                                            .orderBy("timestamp", Query.Direction.DESCENDING)
                                            .limit(1)
                                            .get()
                                            .addOnCompleteListener(task -> {
                                                // Descending order with limit(1) returns the newest
                                                // message. Its fields are cast to String and Long.
                                                if (task.isSuccessful() && task.getResult().getDocuments().size() > 0) {
                                                    
                                                    thread.setLastMessage((String) task.getResult().getDocuments().get(0).get("message"));
                                                    thread.setLastTimestamp((Long) task.getResult().getDocuments().get(0).get("timestamp"));
                                                    
                                                    threads.add(thread);
                                                    
                                                    // Because the loop has already drained the iterator,
                                                    // this check passes in every callback. Each
                                                    // successful read therefore re-sorts and re-shows
                                                    // all threads gathered so far.
                                                    if (!iterator.hasNext()) {
                                                        
                                                        if (threads.size() == 0) {
                                                            progressBar.setVisibility(View.GONE);
                                                            emptyState.setVisibility(View.VISIBLE);
                                                            return;
                                                        }

                                                        emptyState.setVisibility(View.GONE);
                                                        
                                                        // sorting threads from newest
                                                        Collections.sort(threads, (lhs, rhs) -> Long.compare(rhs.getLastTimestamp(), lhs.getLastTimestamp()));
                                                        
                                                        // The list was just sorted newest first, so
                                                        // timestamps 100, 300 and 200 now appear as 300,
                                                        // 200, 100. The channel id is parsed back to int,
                                                        // and the same list object is handed to the adapter.
                                                        UserThreadAdapter adapter = new UserThreadAdapter(this, Integer.parseInt(channelId), threads);
                                                        recyclerView.setAdapter(adapter);
                                                        progressBar.setVisibility(View.GONE);
                                                        
                                                        // The position indexes the sorted list that the
                                                        // current adapter shows.
                                                        adapter.setClickListener((view, position) -> {

                                                            Intent intent = new Intent(this, MessageChannelActivity.class);

                                                            Bundle bundle = new Bundle();
                                                            // The chat user and the channel are passed as
                                                            // serializable extras for the message screen.
                                                            bundle.putSerializable("com.dalteria.user.object", threads.get(position).getUserForChat());
                                                            bundle.putSerializable("com.dalteria.channel.object", channel);
                                                            intent.putExtras(bundle);

                                                            startActivity(intent);
                                                            // The slide-in-right transition is reversed by this
                                                            // screen's back animation.
                                                            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                                                            
                                                        });
                                                        
                                                    }
                                                    
                                                } else {
                                                    // thread is not present in db, or cannot be read
                                                    if (threads.size() == 0) {
                                                        // When the newest message cannot be read, the chat
                                                        // is dropped. The empty state appears only if no
                                                        // thread has been collected.
                                                        progressBar.setVisibility(View.GONE);
                                                        emptyState.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                });
                    }
                });
    }
    
    /**
     * Installs a custom bar showing the chat title and a back arrow. DISPLAY_SHOW_CUSTOM is the
     * whole option mask, so only this view is shown.
     */
    private void actionbarCustomization() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.custom_actionbar, null);

        TextView titleText = v.findViewById(R.id.title_text);
        titleText.setText(R.string.chat);

        ImageView back = v.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);
        // The back arrow finishes with the same reverse slide as the system back button.
        back.setOnClickListener(v1 -> {
            ChatChannelActivity.this.finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        });

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(v);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super so this slide pair replaces the default back
        // animation.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
    
}
