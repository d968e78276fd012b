/*
 * Binds a list of channels to RecyclerView rows showing name, main category, address and a round
 * profile picture, and marks each row whose channel has an unread notification. The unread set is
 * fetched from the store on every bind, so a rebind reflects the store's current contents. Row
 * clicks go from each ViewHolder to the single listener set through setClickListener, if one is
 * set.
 */
package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.model.firebaseNotification.NotificationData;
import com.dalteria.core.stored.unread_notifications.UnreadNotificationsStore;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; item count and binding follow its current contents.
     */
    private List<Channel> channels;
    private Context context;
    private ChannelAdapter.ItemClickListener mClickListener;
    /**
     * Obtained once from CompositionRoot at construction and queried on each bind.
     */
    private UnreadNotificationsStore unreadNotificationsStore;

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.unreadNotificationsStore = CompositionRoot.getUnreadNotificationsStore(context);
    }

    @Override
    public ChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View channelView = layoutInflater.inflate(R.layout.channel_item, parent, false);
        return new ViewHolder(channelView);
    }

    @Override
    public void onBindViewHolder(ChannelAdapter.ViewHolder holder, int position) {

        // Read per bind rather than cached, so rebinding a row picks up changes in the store since
        // the last bind.
        Collection<NotificationData> collection = unreadNotificationsStore.getUnreadNotifications();
        Channel channel = channels.get(position);

        holder.name.setText(channel.getName());
        holder.mainCategory.setText(channel.getMainCategory().getName());
        holder.fullAddress.setText(channel.getFullAddress());

        // Picasso loads the image asynchronously and crops it to a circle; if loading fails the
        // avatar mipmap is shown instead.
        Picasso.with(this.context)
                .load(channel.getProfilePictureUrl())
                .error(R.mipmap.photo_avatar)
                .transform(new CropCircleTransformation())
                .into(holder.profilePicture);

        // Both branches set visibility because holders are recycled; without the GONE branch a
        // marker from a previous channel could stay on this row.
        if (containsChannel(collection, channel.getId())){
            holder.toRead.setVisibility(View.VISIBLE);
        } else {
            holder.toRead.setVisibility(View.GONE);
        }

    }

    /**
     * Linear scan that skips null entries and returns false for a null collection; with
     * notifications for channel ids 4 and 7, id 7 gives true and id 5 false.
     */
    private static boolean containsChannel(
                    final Collection<NotificationData> collection, final int id){
        if (collection != null)
            for (final NotificationData object : collection){
                if (object != null && object.getChannel_id() == id)
                    return true;
            }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.channels.size();
    }

    // Holds references to the views of a single channel row
    public class ViewHolder extends RecyclerView.ViewHolder
                                        implements View.OnClickListener{

        public TextView name, mainCategory, fullAddress;
        public ImageView profilePicture, toRead;

        public ViewHolder(View itemView) {
            super(itemView);

            this.profilePicture = itemView.findViewById(R.id.channelProfilePicture);
            this.name = itemView.findViewById(R.id.channelName);
            this.mainCategory = itemView.findViewById(R.id.channelMainCategory);
            this.fullAddress = itemView.findViewById(R.id.channelFullAddress);
            this.toRead = itemView.findViewById(R.id.to_read);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the position at click time from getAdapterPosition, which can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed; nothing happens when
            // no listener is set.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }


    /**
     * ItemClickListener Click listeners are only set on the View itself,
     * not on the individual widgets within. Our Adapter does not supply
     * a custom way for listeners to be attached to the individual widgets.
     */

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // allows clicks events to be caught
    public void setClickListener(ChannelAdapter.ItemClickListener itemClickListener) { this.mClickListener = itemClickListener; }

}
