/*
 * Backs a list of media notifications. The constructor sorts the caller's list in place, newest
 * first, and getView binds each entry into a reused row: the announcement preview picture, the
 * announcement text as the title, the channel name as the subtitle, and the elapsed time. The
 * ArrayAdapter base reads the same list object, so the delete methods change that list and then
 * redraw. Stored state is written through SharedPreferenceUtil with type MEDIA. Row selection is
 * kept only in memory, keyed by position.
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

public class MediaListAdapter extends ArrayAdapter<NotificationObject>
{
    private Context _context;
    private List<NotificationObject> notificationList;

    /**
     * Holds selected row positions. Only true entries exist because deselecting deletes the key,
     * so size() counts the selected rows. Keys are indexes into the sorted list.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public MediaListAdapter(Context context, List<NotificationObject> notificationList)
    {
        // Resource 0 is passed because getView inflates its own layout. Sharing the list with the
        // base class lets getItem see the sorted order.
        super(context, 0, notificationList);
        this.notificationList = notificationList;
        this._context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        // The sort changes the caller's list. The newer timestamp returns -1 and goes first. On
        // equal timestamps, the lower region id goes first, for example 3 before 7.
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
        NotificationObject mediaItemData = getItem(position);
        View rowView = convertView;
        // A null convertView means a fresh row is inflated and its child views are cached in a
        // ViewHolder tag. Otherwise the cached holder is reused.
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

        // Both branches bind the same fields. Only the background differs, and it is set every
        // time because reused rows keep their previous background.
        if(mediaItemData.isRead())
        {
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_read_background);
            if (StringUtils.hasLength(mediaItemData.getRegion().getChannelProfilePictureUrl()))
            {
                // The image loaded is the announcement preview URL, not the channel profile
                // picture shown by the other two adapters.
                Picasso.with(rowView.getContext()).load(mediaItemData.getRegion().getAnnouncementPicturePreviewUrl()).into(holder.insertionNotificationPictureImg);
            }

            holder.insertionNotificationName.setText(mediaItemData.getRegion().getAnnouncementText());
            holder.insertionNotificationMainCategory.setText(mediaItemData.getRegion().getChannelName());
            // The relative time is computed only when the row is bound.
            holder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(mediaItemData.getTimestamp(),_context));
        }
        else
        {
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_unread_background);
            if (StringUtils.hasLength(mediaItemData.getRegion().getChannelProfilePictureUrl()))
            {
                Picasso.with(rowView.getContext()).load(mediaItemData.getRegion().getAnnouncementPicturePreviewUrl()).into(holder.insertionNotificationPictureImg);
            }

            holder.insertionNotificationName.setText(mediaItemData.getRegion().getAnnouncementText());
            holder.insertionNotificationMainCategory.setText(mediaItemData.getRegion().getChannelName());
            holder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(mediaItemData.getTimestamp(),_context));
        }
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

    public void deleteInsertionNotifications()
    {
        // Removes stored notifications of type MEDIA, then empties the shared list and redraws,
        // leaving no rows.
        SharedPreferenceUtil.removeNotificationFromRegionData(NotificationType.MEDIA);
        notificationList.clear();
        notifyDataSetChanged();
    }

    public void setInsertionAsRead(int regionId)
    {
        // Writes only the stored read flag of type MEDIA for the region id. The in-memory list and
        // the view are left alone.
        SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.MEDIA,false);
    }

    public void deletePenaltyInsertionNotifications(List<NotificationObject> penaltyMediaNotificationsList)
    {
        for (NotificationObject penaltyInsertionNotification : penaltyMediaNotificationsList)
        {
            // Each object is located by equals through indexOf and removed by index. One refresh
            // follows the whole loop.
            notificationList.remove(notificationList.indexOf(penaltyInsertionNotification));
        }
        notifyDataSetChanged();
    }

    // Clears all selected items
    public void removeSelection()
    {
        // A fresh map replaces the old one, so a map a caller got earlier from getSelectedIds is
        // not cleared.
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
        // A missing key reads as false, so toggling alternates a position between selected and
        // removed.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public SparseBooleanArray getSelectedIds()
    {
        // Returns the live map rather than a copy.
        return mSelectedItemsIds;
    }
}
