/*
 * Backs a list of insertion notifications. The constructor sorts the caller's list in place,
 * newest first, and getView binds each entry into a reused row: the channel picture or a
 * placeholder, the announcement text as the title, the channel name as the subtitle, and the
 * elapsed time. The ArrayAdapter base reads the same list object, so deleting all notifications or
 * a given set changes that list and then redraws. Stored state is written through
 * SharedPreferenceUtil with type INSERTION. Row selection is kept only in memory, keyed by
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

public class InsertionsListAdapter extends ArrayAdapter<NotificationObject>
{
    private Context _context;
    private List<NotificationObject> notificationList;

    /**
     * Holds selected row positions. Only true values are kept, because deselecting deletes the
     * key, so size() is the selection count. Keys are indexes into the sorted list.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public InsertionsListAdapter(Context context, List<NotificationObject> notificationList)
    {
        // Resource 0 is passed because getView inflates its own layout. The base class shares this
        // list, so getItem reflects the sort below.
        super(context, 0, notificationList);
        this.notificationList = notificationList;
        this._context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        // The sort changes the caller's list. With timestamps 10:00 and 09:00 the comparator
        // returns -1, which puts 10:00 first. Identical timestamps order by ascending region id,
        // for example 3 before 7.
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
        NotificationObject insertionItemData = getItem(position);
        View rowView = convertView;
        // Without a reusable row, one is inflated and its child lookups are cached in a ViewHolder
        // stored as the tag. Reused rows read the holder back instead.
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

        // Both branches bind the same picture, text and time. They differ only in the background
        // drawable, which must be set every time because a reused row keeps its previous
        // background.
        if(insertionItemData.isRead())
        {
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_read_background);
            // An empty picture URL cancels a recycled row's pending load and shows the placeholder.
            if (StringUtils.hasLength(insertionItemData.getRegion().getChannelProfilePictureUrl()))
            {
                Picasso.with(rowView.getContext()).load(insertionItemData.getRegion().getChannelProfilePictureUrl()).into(holder.insertionNotificationPictureImg);
            }
            else
            {
                Picasso.with(rowView.getContext()).cancelRequest(holder.insertionNotificationPictureImg);
                holder.insertionNotificationPictureImg.setImageResource(R.mipmap.photo_avatar);
            }

            // Unlike the channel list, the title slot shows the announcement text and the category
            // slot shows the channel name.
            holder.insertionNotificationName.setText(insertionItemData.getRegion().getAnnouncementText());
            holder.insertionNotificationMainCategory.setText(insertionItemData.getRegion().getChannelName());
            // The relative time is computed when the row is bound and does not update until the
            // row is bound again.
            holder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(insertionItemData.getTimestamp(),_context));
        }
        else
        {
            // The unread background is applied here. The binding below repeats the read branch.
            holder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_unread_background);
            if (StringUtils.hasLength(insertionItemData.getRegion().getChannelProfilePictureUrl()))
            {
                Picasso.with(rowView.getContext()).load(insertionItemData.getRegion().getChannelProfilePictureUrl()).into(holder.insertionNotificationPictureImg);
            }
            else
            {
                Picasso.with(rowView.getContext()).cancelRequest(holder.insertionNotificationPictureImg);
                holder.insertionNotificationPictureImg.setImageResource(R.mipmap.photo_avatar);
            }

            holder.insertionNotificationName.setText(insertionItemData.getRegion().getAnnouncementText());
            holder.insertionNotificationMainCategory.setText(insertionItemData.getRegion().getChannelName());
            holder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(insertionItemData.getTimestamp(),_context));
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
        // Stored insertion notifications are removed, then the shared list is cleared and the view
        // notified, so the list shows no rows.
        SharedPreferenceUtil.removeNotificationFromRegionData(NotificationType.INSERTION);
        notificationList.clear();
        notifyDataSetChanged();
    }

    public void setInsertionAsRead(int regionId)
    {
        // Writes only the stored read flag for this region id. It neither changes notificationList
        // nor calls notifyDataSetChanged.
        SharedPreferenceUtil.setReadNotificationItemRegionById(regionId, NotificationType.INSERTION,false);
    }

    public void deletePenaltyInsertionNotifications(List<NotificationObject> penaltyInsertionNotificationsList)
    {
        for (NotificationObject penaltyInsertionNotification : penaltyInsertionNotificationsList)
        {
            // Matching uses equals through indexOf, and removal is by the index found. A single
            // notifyDataSetChanged follows the loop.
            notificationList.remove(notificationList.indexOf(penaltyInsertionNotification));
        }
        notifyDataSetChanged();

    }

    // Clears all selected items
    public void removeSelection()
    {
        // Replacing the map, rather than clearing it, leaves any map a caller already holds from
        // getSelectedIds unchanged.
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
        // An absent key reads as false, so the first toggle on a position selects it and the
        // second removes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public SparseBooleanArray getSelectedIds()
    {
        // Hands out the live map, so a caller's edits change this adapter's selection.
        return mSelectedItemsIds;
    }
}
