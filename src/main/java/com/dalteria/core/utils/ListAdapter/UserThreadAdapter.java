package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.R;
import com.dalteria.core.model.chat.UserForChat;
import com.dalteria.core.model.chat.UserThread;

import java.util.List;

/**
 * A channel's conversations with users: the user's picture and name, the last message and its
 * time, and a marker while unread chat notifications from that user to this channel are stored.
 */
public class UserThreadAdapter extends RecyclerView.Adapter<ThreadRows.ViewHolder> {

    private final Context context;
    private final int channelId;
    private final List<UserThread> threads;
    private ItemClickListener mClickListener;

    public UserThreadAdapter(Context context, int channelId, List<UserThread> threads) {
        this.context = context;
        this.channelId = channelId;
        this.threads = threads;
    }

    @Override
    public ThreadRows.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_ui_thread, parent, false);
        return new ThreadRows.ViewHolder(view, (v, position) -> {
            // The listener is read at tap time, so setting it after the rows exist still takes
            // effect.
            if (mClickListener != null) mClickListener.onItemClick(v, position);
        });
    }

    @Override
    public void onBindViewHolder(ThreadRows.ViewHolder holder, int position) {
        UserThread thread = threads.get(position);
        UserForChat user = thread.getUserForChat();
        String name = null;
        if (user != null) {
            // Missing names become empty, and the trim drops the spare space; e.g. a first name
            // only gives "X " and then "X".
            name = String.format("%s %s",
                    user.getFirstname() != null ? user.getFirstname() : "",
                    user.getLastname() != null ? user.getLastname() : "").trim();
            if (name.isEmpty()) {
                // Falls back to the username when both names are missing or blank; the username
                // may itself be null.
                name = user.getUsername();
            }
        }
        // A thread without a user shows no name, the placeholder avatar and no unread marker.
        ThreadRows.bind(context, holder,
                name,
                user != null ? user.getProfilePictureUrl() : null,
                thread.getLastMessage(),
                thread.getLastTimestamp(),
                user != null && ThreadRows.hasUnread(context, channelId, user.getId()));
    }

    @Override
    public int getItemCount() {
        // The list must not be null.
        return threads.size();
    }

    /**
     * Told the view and position of a tapped conversation.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
