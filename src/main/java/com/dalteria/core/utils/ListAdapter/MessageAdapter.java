package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.R;
import com.dalteria.core.model.chat.Chat;

import java.util.List;

/**
 * The messages of one conversation, oldest first: messages whose sender is this side of the
 * conversation ("user" or "channel", given to the constructor) on the right, the others on the
 * left, each with its time. The list is held by reference; callers notify after changing it.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * The view type picks the layout, so a recycled holder always keeps its side.
     */
    private static final int TYPE_OWN = 0;
    private static final int TYPE_OTHER = 1;

    private final Context context;
    private final List<Chat> chats;
    private final String ownSender;

    public MessageAdapter(Context context, List<Chat> chats, String ownSender) {
        this.context = context;
        this.chats = chats;
        this.ownSender = ownSender;
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = chats.get(position);
        // A null chat or a null ownSender always falls on the other side; the match is exact and
        // case-sensitive.
        return chat != null && ownSender != null && ownSender.equals(chat.getSender()) ? TYPE_OWN : TYPE_OTHER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_OWN ? R.layout.row_ui_message_own : R.layout.row_ui_message_other;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = chats.get(position);
        // Null entries get a blank row, and both fields are cleared because the holder may be
        // recycled.
        if (chat == null) {
            holder.text.setText(null);
            holder.time.setText(null);
            return;
        }
        holder.text.setText(chat.getMessage());
        // Timestamps are in epoch seconds; the day is shown by the section headers above.
        holder.time.setText(DateFormat.format("HH:mm", chat.getTimestamp() * 1000L));
    }

    @Override
    public int getItemCount() {
        // The list must not be null; it is read live, so changes show only after a notify call.
        return chats.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.ui_message_text);
            time = itemView.findViewById(R.id.ui_message_time);
        }
    }
}
