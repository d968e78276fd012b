package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.model.firebaseNotification.NotificationData;

import java.util.List;

/**
 * Row holder and shared binding of the conversation lists (ThreadAdapter, UserThreadAdapter).
 */
class ThreadRows {

    /**
     * Static helpers only; never instantiated.
     */
    private ThreadRows() {
    }

    /**
     * Whether an unread chat notification is stored for the conversation between the channel and
     * the user.
     */
    static boolean hasUnread(Context context, int channelId, int userId) {
        // The store is read on every call. A null list means nothing is unread; the first
        // notification matching both ids is enough.
        List<NotificationData> unread = CompositionRoot.getUnreadNotificationsStore(context).getUnreadNotifications();
        if (unread != null) {
            for (NotificationData data : unread) {
                if (data != null && data.getChannel_id() == channelId && data.getUser_id() == userId) {
                    return true;
                }
            }
        }
        return false;
    }

    static void bind(Context context, ViewHolder holder, String name, String pictureUrl, String lastMessage,
                     Long lastTimestamp, boolean unread) {
        // Every field is set on each bind, since holders are recycled.
        holder.name.setText(name);
        holder.lastMessage.setText(lastMessage);
        // Timestamps are in epoch seconds.
        holder.time.setText(lastTimestamp != null
                ? DateUtils.getRelativeTimeSpanString(lastTimestamp * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                : null);
        // A null timestamp clears the time; the marker is hidden unless unread.
        holder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        // A null or empty URL shows the placeholder avatar.
        InsertionRowBinder.loadAvatar(context, pictureUrl, holder.picture);
    }

    /**
     * Told the position of a tapped row.
     */
    interface OnRowClick {
        void onRowClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final TextView lastMessage;
        final TextView time;
        final View unread;

        ViewHolder(View itemView, final OnRowClick onRowClick) {
            super(itemView);
            picture = itemView.findViewById(R.id.ui_thread_picture);
            name = itemView.findViewById(R.id.ui_thread_name);
            lastMessage = itemView.findViewById(R.id.ui_thread_last_message);
            time = itemView.findViewById(R.id.ui_thread_time);
            unread = itemView.findViewById(R.id.ui_thread_unread);
            // Set once per holder; the position is read at tap time because the holder is rebound
            // to other positions.
            itemView.setOnClickListener(v -> {
                // The position may be NO_POSITION while the row is being removed.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onRowClick.onRowClick(v, position);
                }
            });
        }
    }
}
