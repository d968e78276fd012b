/*
 * Backs a list of channel notifications. The constructor sorts the caller's list in place, newest
 * first, and getView binds each entry into a reused row showing the channel picture, name,
 * category and elapsed time on a read or unread background. This adapter and its ArrayAdapter base
 * read the same list object, so the delete methods change that list and then call
 * notifyDataSetChanged to redraw. Delete-all and mark-read also write through
 * SharedPreferenceUtil, while row selection lives only in memory in a SparseBooleanArray keyed by
 * position.
 */
package com.dalteria.core.fragment.insertions.notification_center.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.NotificationCenter.NotificationType;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChannelsListAdapter extends ArrayAdapter<NotificationObject>
{
    private Context _context;
    private List<NotificationObject> notificationList;

    /**
     * Holds selected row positions. Only true values are stored, because selectView deletes a key
     * rather than storing false, so size() equals the number of selected rows. Keys are list
     * indexes, not notification ids.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public ChannelsListAdapter(Context context, List<NotificationObject> notificationList)
    {
        // Resource id 0 is passed because getView inflates its own layout. The base class gets the
        // same list reference, so getItem sees the order produced by the sort below.
        super(context, 0, notificationList);
        this.notificationList = notificationList;
        this._context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        // The sort changes the caller's list. Later timestamps come first: with 10:00 against
        // 09:00, dateA.after(dateB) is true and the comparator returns -1. Equal timestamps fall
        // back to ascending region id, so ids 3 and 7 at the same instant sort as 3, then 7.
        Collections.sort(this.notificationList, new Comparator<NotificationObject>()
        {
            @Override
            public int compare(NotificationObject first, NotificationObject second)
            {
                Date dateA = first.getTimestamp();
                Date dateB = second.getTimestamp();
                if (!dateA.equals(dateB))
                    return dateA.after(dateB) ? -1 : 1;
                return first.getRegion().getId() - second.getRegion().getId();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        NotificationObject channelItemData = getItem(position);
        View rowView = convertView;
        // A null convertView means there is no row to reuse. One is inflated and its child views
        // are cached in a ViewHolder tag, so later reuse skips findViewById.
        if (rowView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.expandable_list_item, null);

            holder.insertionNotificationPictureImg = rowView.findViewById(R.id.notificationPicture);
            holder.insertionNotificationName = rowView.findViewById(R.id.notificationName);
            holder.insertionNotificationMainCategory = rowView.findViewById(R.id.notificationMainCategory);
            holder.insertionNotificationTimeStamp = rowView.findViewById(R.id.notificationTimeStamp);
            holder.mainLayout = rowView.findViewById(R.id.mainLayout);
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a background because a reused row still carries the background of the
        // item it showed before.
        if(channelItemData.isRead())
        {
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_read_background);
        }
        else
        {
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_unread_background);
        }

        // With no picture URL a recycled row drops its pending load and shows the placeholder.
        if(StringUtils.hasLength(channelItemData.getRegion().getChannelProfilePictureUrl()))
        {
            Picasso.with(rowView.getContext()).load(channelItemData.getRegion().getChannelProfilePictureUrl()).into(holder.insertionNotificationPictureImg);
        }
        else
        {
            Picasso.with(rowView.getContext()).cancelRequest(holder.insertionNotificationPictureImg);
            holder.insertionNotificationPictureImg.setImageResource(R.mipmap.photo_avatar);
        }

        holder.insertionNotificationName.setText(channelItemData.getRegion().getChannelName());
        holder.insertionNotificationMainCategory.setText(channelItemData.getRegion().getChannelCategoryName());
        // The relative time is computed when the row is bound, so it only changes when the row is
        // bound again.
        holder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(channelItemData.getTimestamp(),_context));

        return rowView;
    }

    @Override
    public int getCount()
    {
        return notificationList.size();
    }

    private static class ViewHolder
    {
        ImageView insertionNotificationPictureImg;
        TextView insertionNotificationName;
        TextView insertionNotificationMainCategory;
        TextView insertionNotificationTimeStamp;
        RelativeLayout mainLayout;
    }

    public void deleteChannelNotifications()
    {
        // Stored channel notifications are removed first. Then the in-memory list is emptied and
        // the view refreshed, leaving an empty list.
        SharedPreferenceUtil.removeNotificationFromRegionData(NotificationType.CHANNEL);
        notificationList.clear();
        notifyDataSetChanged();
    }

    public void setChannelAsRead(int regionId)
    {
        // Only the stored read flag is written. This method neither touches notificationList nor
        // calls notifyDataSetChanged.
        SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.CHANNEL,false);
    }

    public void deletePenaltyChannelNotifications(List<NotificationObject> penaltyChannelsNotificationsList)
    {
        for (NotificationObject penaltyChannelNotification : penaltyChannelsNotificationsList)
        {
            // Each given object is found by equals through indexOf and removed by index. The
            // refresh runs once, after the loop.
            notificationList.remove(notificationList.indexOf(penaltyChannelNotification));
        }
        notifyDataSetChanged();
    }

    // Clears all selected items
    public void removeSelection()
    {
        // A new map replaces the old one, so a map obtained earlier from getSelectedIds keeps its
        // old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value)
    {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public void toggleSelection(int position)
    {
        // get returns false for an absent key, so toggling an unselected position selects it and
        // toggling a selected one removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public SparseBooleanArray getSelectedIds()
    {
        // Returns the live map, not a copy, so changes a caller makes to it change this adapter's
        // selection.
        return mSelectedItemsIds;
    }
}
