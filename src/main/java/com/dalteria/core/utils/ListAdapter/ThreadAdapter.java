package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.R;
import com.dalteria.core.model.chat.Thread;

import java.util.List;

/**
 * The user's conversations with channels: the channel's picture and name, the last message and
 * its time, and a marker while unread chat notifications of that channel for this user are
 * stored.
 */
public class ThreadAdapter extends RecyclerView.Adapter<ThreadRows.ViewHolder> {

    private final Context context;
    private final int userId;
    private final List<Thread> threads;
    /**
     * Taps are ignored while this is null.
     */
    private ItemClickListener mClickListener;

    public ThreadAdapter(Context context, int userId, List<Thread> threads) {
        this.context = context;
        this.userId = userId;
        this.threads = threads;
    }

    @Override
    public ThreadRows.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_ui_thread, parent, false);
        // The listener is read at tap time, so setting it after the rows exist still takes effect.
        return new ThreadRows.ViewHolder(view, (v, position) -> {
            if (mClickListener != null) mClickListener.onItemClick(v, position);
        });
    }

    @Override
    public void onBindViewHolder(ThreadRows.ViewHolder holder, int position) {
        Thread thread = threads.get(position);
        // A thread without a channel shows no name, the placeholder avatar and no unread marker.
        boolean hasChannel = thread.getChannel() != null;
        // hasUnread scans the whole notification store on every bind.
        ThreadRows.bind(context, holder,
                hasChannel ? thread.getChannel().getName() : null,
                hasChannel ? thread.getChannel().getProfilePictureUrl() : null,
                thread.getLastMessage(),
                thread.getLastTimestamp(),
                hasChannel && ThreadRows.hasUnread(context, thread.getChannel().getId(), userId));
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
