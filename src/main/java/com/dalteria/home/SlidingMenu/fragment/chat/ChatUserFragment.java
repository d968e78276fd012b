/*
 * Lists the user's channel chats from Firestore, newest first. On each onResume, readThreads
 * queries channels_chats for the user's id. For each chat document it then fetches the channel
 * from channels and the newest message from that chat's thread subcollection, in three nested
 * rounds of callbacks. A chat joins the list only when both its channel and a newest message are
 * read. The progress bar and empty-state view change as replies arrive, and a row tap opens the
 * message screen for that chat's channel.
 */
package com.dalteria.home.SlidingMenu.fragment.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.dalteria.R;
import com.dalteria.core.activity.chat.MessageActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.chat.Thread;
import com.dalteria.core.utils.ListAdapter.ThreadAdapter;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.home.SlidingMenu.fragment.TrackedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChatUserFragment extends TrackedFragment {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View emptyState;
    private UserProfile userProfile;

    public static Fragment newInstance() {
        return new ChatUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.chat_fragment, null);
        userProfile = SharedPreferenceUtil.GetCurrentUserProfile();
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        emptyState = rootView.findViewById(R.id.empty_state);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        return rootView;
    }

    public void onResume() {
        super.onResume();
        // The profile is read once in onCreateView, so a null profile shows the empty state on
        // every resume without querying.
        if (userProfile != null) {
            readThreads(String.valueOf(userProfile.getUserId()));
        } else {
            emptyState.setVisibility(View.VISIBLE);
        }
    }

    private void readThreads(String userId) {
        progressBar.setVisibility(View.VISIBLE);
        // Starts with a fresh list so repeated resumes do not pile up duplicate threads, and a row
        // click reads the list its adapter shows.
        List<Thread> threads = new ArrayList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference channelRef = db.collection("channels_chats");
        Query query = channelRef.whereEqualTo("user_id", userId);
        query.get().addOnCompleteListener(task -> {
            Iterator<DocumentSnapshot> documentSnapshotIterator = task.isSuccessful() ? task.getResult().getDocuments().iterator() : Collections.emptyIterator();
            // With no chat documents, or a failed query, falls through to hide the progress bar and
            // show the empty state.
            if (documentSnapshotIterator.hasNext()) {
                // The loop only starts requests. It drains the iterator before any of their
                // callbacks run, since those are delivered later on the main thread.
                while (documentSnapshotIterator.hasNext()) {
                    DocumentSnapshot documentSnapshot = documentSnapshotIterator.next();
                    // One Thread per chat document, filled in by the nested callbacks that capture
                    // it.
                    Thread thread = new Thread();
                    // The chat document's channel_id field, cast to String, names the channel
                    // document to read.
                    db.collection("channels").document((String) documentSnapshot.get("channel_id")).get().addOnCompleteListener(task1 -> {
                        // toObject yields null for a channel document that does not exist, and a
                        // failed read gives null directly.
                        Channel channel = task1.isSuccessful() ? task1.getResult().toObject(Channel.class) : null;
                        // Channels that no longer exist, or cannot be read, are skipped without
                        // being added.
                        if (null == channel) {
                            if(threads.size() == 0){
                                progressBar.setVisibility(View.GONE);
                                emptyState.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        thread.setChannel(channel);
                        DocumentReference documentReference = documentSnapshot.getReference();
                        CollectionReference threadRef = documentReference.collection("thread");
                        // Sorting timestamps in descending order and keeping one document reads
                        // only the newest message. For example, of messages stamped 100, 250 and
                        // 180, only the 250 one is read.
                        Query newestMessageQuery = threadRef.orderBy("timestamp", Query.Direction.DESCENDING).limit(1);
                        newestMessageQuery.get().addOnCompleteListener(task2 -> {
                            if (task2.isSuccessful() && task2.getResult().getDocuments().size() > 0) {
                                DocumentSnapshot newestMessage = task2.getResult().getDocuments().get(0);
                                thread.setLastMessage((String) newestMessage.get("message"));
                                thread.setLastTimestamp((Long) newestMessage.get("timestamp"));
                                threads.add(thread);
                                // The loop above has already drained the iterator, so hasNext() is
                                // false here. Each chat whose newest message arrives therefore
                                // redraws the list with all threads collected so far, and the list
                                // grows as replies come in.
                                if (!documentSnapshotIterator.hasNext()) {
                                    if(threads.size() == 0){
                                        progressBar.setVisibility(View.GONE);
                                        emptyState.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyState.setVisibility(View.GONE);
                                        // Newest first: with timestamps 300 and 100,
                                        // Long.compare(o2, o1) puts the 300 thread before the 100
                                        // one.
                                        Collections.sort(threads, (o1, o2) -> Long.compare(o2.getLastTimestamp(), o1.getLastTimestamp()));
                                        // userId is the profile's id, turned into a string in
                                        // onResume and parsed back to an int here for the adapter.
                                        ThreadAdapter threadAdapter = new ThreadAdapter(getContext(), Integer.parseInt(userId), threads);
                                        recyclerView.setAdapter(threadAdapter);
                                        progressBar.setVisibility(View.GONE);
                                        // Each redraw makes a new adapter with its own click
                                        // listener, which reads the shared threads list that
                                        // adapter was given.
                                        threadAdapter.setClickListener((view, position) -> {
                                            Intent intent = new Intent(getActivity(), MessageActivity.class);
                                            Bundle bundle = new Bundle();
                                            // The chat's channel object is passed serialized in
                                            // the intent's extras.
                                            bundle.putSerializable("com.dalteria.channel.object", threads.get(position).getChannel());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                                        });
                                    }
                                }
                            } else {
                                // A chat with no messages, or whose messages cannot be read,
                                // leaves the list unchanged; the empty state shows only if
                                // nothing has been added yet.
                                if(threads.size() == 0){
                                    progressBar.setVisibility(View.GONE);
                                    emptyState.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    });
                }
                return;
            }
            progressBar.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        });
    }
}
