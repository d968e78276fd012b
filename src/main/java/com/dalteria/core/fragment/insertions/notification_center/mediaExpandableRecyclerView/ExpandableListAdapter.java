/*
 * Backs an expandable list of media notifications: each group row is a header NotificationObject
 * from the header list, and its children are the list the map stores under that same header
 * object. Group and child rows are built from recycled views with cached holders, showing channel,
 * category, relative time, read background and a badge of undisplayed children. Expanding a group
 * records its announcement id through SharedPreferenceUtil and marks matching children displayed.
 * The read and delete methods update stored preferences and the in-memory lists, then call
 * notifyDataSetChanged so the list redraws. A separate position-keyed selection set is kept for
 * callers.
 */
package com.dalteria.core.fragment.insertions.notification_center.mediaExpandableRecyclerView;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Group rows in display order; each entry must also be a key in _listDataChild, or the child
     * lookups below get null and throw NullPointerException.
     */
    private List<NotificationObject> _listDataHeader; // header titles
    // detail list
    private HashMap<NotificationObject, List<NotificationObject>> _listDataChild;
    /**
     * Positions currently selected; only true entries are stored, so a missing key reads as
     * unselected.
     */
    private SparseBooleanArray mSelectedItemsIds;

    /**
     * Keeps the passed list and map themselves, not copies, so clearing them here also empties the
     * caller's collections, and the caller's changes show up here.
     */
    public ExpandableListAdapter(Context context, List<NotificationObject> listDataHeader,
                                 HashMap<NotificationObject, List<NotificationObject>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the header at groupPosition and uses that object as the key into the child map;
        // for example, group 1, child 0 returns the first entry of the list stored under the
        // second header.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, matching hasStableIds returning false, so an id names a row
        // slot rather than a particular notification.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder childViewHolder;
        final NotificationObject childNotification = (NotificationObject) getChild(groupPosition, childPosition);

        // Inflates and caches the view lookups only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.media_list_item, null);

            childViewHolder.channelName = convertView.findViewById(R.id.channelName);
            childViewHolder.channelMainCategory = convertView.findViewById(R.id.channelMainCategory);
            childViewHolder.insertionNotificationTimeStamp = convertView.findViewById(R.id.notificationTimeStamp);
            childViewHolder.mainLayout = convertView.findViewById(R.id.mainLayout);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // Both branches set a background, because a recycled row would otherwise keep the previous
        // notification's read state.
        if(childNotification.isRead()){
            childViewHolder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_read_background);
        } else {
            childViewHolder.mainLayout.setBackgroundResource(R.drawable.notification_item_list_unread_background);
        }

        childViewHolder.channelName.setText(childNotification.getRegion().getChannelName());
        childViewHolder.channelMainCategory.setText(childNotification.getRegion().getChannelCategoryName());

        // Shown as a relative time string built by DateUtil from the notification timestamp and
        // this context.
        childViewHolder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(childNotification.getTimestamp(), _context));


        return convertView;
    }

    // Return the size of the child Array
    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws NullPointerException if the header at groupPosition has no list in the map.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    // Get a specific group
    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Expanding records the group as displayed, which ends in notifyDataSetChanged, so the
        // header is redrawn with its badge recalculated.
        setMediaNotificationAsDisplayed(this._listDataHeader.get(groupPosition));
    }
    // Returns the size of the group Array

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        HeaderViewHolder groupViewholder;
        final NotificationObject groupNotification = (NotificationObject) getGroup(groupPosition);

        if (convertView == null) {
            groupViewholder = new HeaderViewHolder();
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.media_list_group, null);
            groupViewholder.insertionNotificationPictureImg = convertView.findViewById(R.id.notificationPicture);
            groupViewholder.insertionNotificationName = convertView.findViewById(R.id.notificationName);

            groupViewholder.badgeText = convertView.findViewById(R.id.badgeText);
            groupViewholder.insertionNotificationMainCategory = convertView.findViewById(R.id.notificationMainCategory);
            groupViewholder.insertionNotificationTimeStamp = convertView.findViewById(R.id.notificationTimeStamp);
            groupViewholder.mainLayout = convertView.findViewById(R.id.mainLayout);
            groupViewholder.arrowIndicator = convertView.findViewById(R.id.arrowIndicator);
            convertView.setTag(groupViewholder);
        } else {
            groupViewholder = (HeaderViewHolder) convertView.getTag();
        }

        // The arrow is set on every bind because group views are recycled between expanded and
        // collapsed rows.
        if (isExpanded) {
            groupViewholder.arrowIndicator.setImageResource(R.mipmap.arrow_up_orange);
        } else {
            groupViewholder.arrowIndicator.setImageResource(R.mipmap.arrow_down_orange);
        }

        // This checks the channel profile picture URL but loads the announcement preview URL. When
        // the check fails, a recycled view drops its pending load and shows the placeholder.
        if(StringUtils.hasLength(groupNotification.getRegion().getChannelProfilePictureUrl())){
            Picasso.with(convertView.getContext()).load(groupNotification.getRegion().getAnnouncementPicturePreviewUrl()).into(groupViewholder.insertionNotificationPictureImg);
        } else {
            Picasso.with(convertView.getContext()).cancelRequest(groupViewholder.insertionNotificationPictureImg);
            groupViewholder.insertionNotificationPictureImg.setImageResource(R.mipmap.photo_avatar);
        }

        groupViewholder.insertionNotificationName.setText(groupNotification.getRegion().getAnnouncementText());

        // The badge counts children not yet displayed; for example, three children with one
        // displayed shows 2, and a count of 0 hides the badge with GONE so it takes no space.
        int notificationBadgeCount = retrieveNotificationBadgeCount(groupNotification);

        if(notificationBadgeCount != 0) {
            groupViewholder.badgeText.setText(String.valueOf(notificationBadgeCount));
            groupViewholder.badgeText.setVisibility(View.VISIBLE);
        } else {
            groupViewholder.badgeText.setVisibility(View.GONE);
        }

        groupViewholder.insertionNotificationMainCategory.setText(groupNotification.getRegion().getChannelName());

        groupViewholder.insertionNotificationTimeStamp.setText(DateUtil.getTimeAgo(groupNotification.getTimestamp(), _context));



        return convertView;
    }

    /**
     * Iterates the child list stored under the given header, so a header absent from the map makes
     * the loop throw.
     */
    private int retrieveNotificationBadgeCount(NotificationObject notification) {
        int count = 0;
        List<NotificationObject> childNotifications = _listDataChild.get(notification);
        for(NotificationObject child: childNotifications){
            if(!child.isDisplayed()){
                count += 1;
            }
        }

        return count;
    }

    public void setMediaNotificationAsDisplayed(NotificationObject groupNotification) {
        // run() is called directly, so the preference update happens synchronously on the calling
        // thread before the in-memory flags change.
        Runnable mediaAsDisplayedRunnable = new MediaAsDisplayedRunnable(groupNotification.getRegion().getAnnouncementId());
        mediaAsDisplayedRunnable.run();
        List<NotificationObject> childNotifications = _listDataChild.get(groupNotification);
        for(NotificationObject child: childNotifications){
            // Only children whose announcement id equals the header's are flagged as displayed.
            if(child.getRegion().getAnnouncementId() == groupNotification.getRegion().getAnnouncementId()){
                child.setDisplayed(true);
            }
        }

        notifyDataSetChanged();

    }

    public void setMediaNotificationAsRead(NotificationObject headerNotification, NotificationObject currentNotification) {
        // Marks as read every child of the header whose region id matches the current
        // notification's, then redraws so the read background applies.
        List<NotificationObject> childNotifications = _listDataChild.get(headerNotification);
        for(NotificationObject child: childNotifications){
            if(child.getRegion().getId() == currentNotification.getRegion().getId()){
                child.setRead(true);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setInsertionAsRead(NotificationObject headerNotification, NotificationObject currentNotification) {

        // Stores the read state by region id first, then updates the in-memory child so the list
        // matches without being reloaded.
        SharedPreferenceUtil.setReadNotificationItemRegionById(currentNotification.getRegion().getId(), NotificationType.MEDIA, false);
        setMediaNotificationAsRead(headerNotification, currentNotification);
    }

    private static class HeaderViewHolder {
        RelativeLayout mainLayout;
        ImageView insertionNotificationPictureImg;
        TextView insertionNotificationName;
        TextView badgeText;
        TextView insertionNotificationMainCategory;
        TextView insertionNotificationTimeStamp;
        ImageView arrowIndicator;

    }

    private static class ChildViewHolder {
       RelativeLayout mainLayout;
       TextView channelName;
       TextView channelMainCategory;
       TextView insertionNotificationTimeStamp;
    }

    public void deleteInsertionNotifications() {
        SharedPreferenceUtil.removeNotificationFromRegionData(NotificationType.MEDIA);
        // Clears the shared list and map in place, so getGroupCount returns 0 afterwards and the
        // caller's collections are empty too.
        _listDataHeader.clear();
        _listDataChild.clear();
        notifyDataSetChanged();
    }

    //selecting items
    public void toggleSelection(int position) {
        // Flips the stored flag; a position never selected reads false and so becomes selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection(){
        // Replaces the array instead of clearing it, so a reference returned earlier by
        // getSelectedIds keeps the old selections.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // True values are put and false values deleted, so size() equals the number of selected
        // positions.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();

    }

    //selected ids
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy, so callers see later toggles until removeSelection
        // replaces it.
        return mSelectedItemsIds;

    }

    /**
     * Carries the announcement id into the preference call made in run(); within this class it is
     * only created and run inline by setMediaNotificationAsDisplayed.
     */
    private static class MediaAsDisplayedRunnable implements Runnable {

        int id = 0;

        public MediaAsDisplayedRunnable(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            SharedPreferenceUtil.setMediaNotificationAsReadByAnnouncementId(id);
        }
    }
}
