/*
 * Shows media notifications loaded from shared preferences in an expandable list, with one group
 * per announcement id and each group headed by its newest notification. onCreateView inflates the
 * layout and calls initExListView, which either switches to the empty-text mode or builds header
 * and child data through prepareListData and groupNotification. It then installs the adapter and a
 * child click handler that marks the item read and opens InsertionActivity. A contextual action
 * mode, kept in contextualActionBar, leads to a penalty dialog; the chosen option becomes an
 * expiry date saved together with regionNotificationPenaltyBox. The action mode is finished on
 * pause and when the fragment is reported as hidden.
 */
package com.dalteria.core.fragment.insertions.notification_center;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalteria.R;
import com.dalteria.core.activity.NotificationCenterActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.fragment.insertions.notification_center.mediaExpandableRecyclerView.ExpandableListAdapter;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment listing grouped media notifications, with a multi-choice action mode for putting
 * notifications into a timed penalty box.
 */
public class MediaFragment extends Fragment {


    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Group headers in display order; each header is also the first element of its own child list.
     */
    List<NotificationObject> listDataHeader;
    /**
     * Keyed by the header object itself, so a lookup must use the same instance stored in
     * listDataHeader.
     */
    HashMap<NotificationObject, List<NotificationObject>> listDataChild;
    private TextView textNoMediaInsertion;

    private ActionMode contextualActionBar;
    /**
     * Recreated when the penalty action is clicked, read by showPenaltyDialog for its title,
     * emptied on cancel and saved on confirm.
     */
    private List<NotificationObject> regionNotificationPenaltyBox;


    /**
     * Announcement id to its notifications; rebuilt from scratch on every groupNotification call.
     */
    private Map<Integer, List<NotificationObject>> groupedMediaNotification;

    public MediaFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_media_fragment, container, false);
        expListView = view.findViewById(R.id.insertionMediaList);
        textNoMediaInsertion = view.findViewById(R.id.textNoMediaInsertion);
        // Empty placeholder adapter, so listAdapter is non-null even when initExListView returns
        // early in no-items mode.
        listAdapter = new ExpandableListAdapter(getActivity(), new ArrayList<NotificationObject>(), new HashMap<NotificationObject, List<NotificationObject>>());
        initExListView();
        return view;
    }

    private void groupNotification(List<NotificationObject> notifications) {

        this.groupedMediaNotification = new HashMap<>();
        for (NotificationObject notification : notifications) {

            // Notifications sharing an announcement id fall into one list, kept in input order
            // until prepareListData sorts it.
            int insertionId = notification.getRegion().getAnnouncementId();
            // The first notification for an id creates its list; later ones are appended to that
            // list.
            if (this.groupedMediaNotification.get(insertionId) == null) {
                List<NotificationObject> notificationsToAdd = new ArrayList<>();
                notificationsToAdd.add(notification);
                this.groupedMediaNotification.put(insertionId, notificationsToAdd);
            } else {
                List<NotificationObject> notificationsToAdd = this.groupedMediaNotification.get(insertionId);
                notificationsToAdd.add(notification);
                this.groupedMediaNotification.put(insertionId, notificationsToAdd);
            }
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData(List<NotificationObject> notifications) {

        this.groupNotification(notifications);
        this.listDataHeader = new ArrayList();
        this.listDataChild = new HashMap();
        // Adding child data
        for (Map.Entry<Integer, List<NotificationObject>> item : this.groupedMediaNotification.entrySet()) {
            Integer key = item.getKey();
            List<NotificationObject> value = item.getValue();
            // Sorts newest first; equal timestamps fall back to ascending region id, e.g. both at
            // 10:00 with ids 7 and 3 puts id 3 first.
            Collections.sort(value, new Comparator<NotificationObject>() {

                public int compare(NotificationObject s1, NotificationObject s2) {
                    Date date1 = s1.getTimestamp();
                    Date date2 = s2.getTimestamp();
                    if (!date1.equals(date2)) {
                        return date1.after(date2) ? -1 : 1;
                    }

                    return s1.getRegion().getId() - s2.getRegion().getId();
                }
            });
            // Every group holds at least one item, so index 0 exists and is the newest
            // notification after sorting.
            NotificationObject notificationObject = value.get(0);
            // Group order follows HashMap iteration over announcement ids, not the dates of the
            // headers.
            this.listDataHeader.add(notificationObject);
            this.listDataChild.put(notificationObject, value); // Header, Child data

        }
    }

    private void initExListView() {
        List<NotificationObject> notifications = SharedPreferenceUtil.loadMediaNotificationsFromSharedPreferences();
        // With nothing stored, the placeholder adapter stays and only the empty-state text is
        // shown.
        if (!SharedPreferenceUtil.listIsNotEmpty(notifications)) {
            this.noItemsMode();
            return;
        }
        this.expListView.setVisibility(View.VISIBLE);
        prepareListData(notifications);
        // Replaces the placeholder adapter with one holding the prepared data.
        listAdapter = new ExpandableListAdapter(getActivity(), this.listDataHeader, this.listDataChild);
        expListView.setAdapter(listAdapter);
        this.adjustExpandableListIndicator();

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Positions index listDataHeader and then that header's sorted child list, the
                // same structures built in prepareListData.
                final NotificationObject child = MediaFragment.this.listDataChild.get(MediaFragment.this.listDataHeader.get(groupPosition)).get(childPosition);
                final NotificationObject headerNotification = MediaFragment.this.listDataHeader.get(groupPosition);
                // The cast requires the host activity to be a NotificationCenterActivity; any
                // other host throws ClassCastException.
                NotificationCenterActivity notificationCenterActivity = (NotificationCenterActivity) getActivity();

                if (!child.isRead()) {
                    MediaFragment.this.listAdapter.setInsertionAsRead(headerNotification, child);
                }

                Intent intent = new Intent(notificationCenterActivity, InsertionActivity.class);
                // Both ids are sent as strings, taken from the clicked child's region.
                intent.putExtra("com.dalteria.insertion.id", String.valueOf(child.getRegion().getAnnouncementId()));
                intent.putExtra("com.dalteria.channel.id", String.valueOf(child.getRegion().getChannelId()));
                notificationCenterActivity.startActivity(intent);
                notificationCenterActivity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    /**
     * Puts the group indicator near the right edge, spanning from 50dp to 10dp before the screen
     * width; with width 1080px and density 3 the bounds are 930 to 1050.
     */
    private void adjustExpandableListIndicator() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int indicatorRFinish = width - this.getPixelsFromDips(10);
        int indicatorLStart = width - this.getPixelsFromDips(50);
        // Below API 18 plain left/right bounds are used; from API 18 the start/end relative
        // variant is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.expListView.setIndicatorBounds(indicatorLStart, indicatorRFinish);
        } else {
            this.expListView.setIndicatorBoundsRelative(indicatorLStart, indicatorRFinish);
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 10dp at density
     * 1.75 gives 17.5 + 0.5 = 18.
     */
    public int getPixelsFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides the list and shows the empty-state text; nothing in this class shows the list again
     * after this.
     */
    private void noItemsMode() {
        this.expListView.setVisibility(View.GONE);
        textNoMediaInsertion.setVisibility(View.VISIBLE);
    }

    /**
     * Clears notifications through the adapter and then always switches to the empty-state view.
     */
    public void deleteNotifications() {
        listAdapter.deleteInsertionNotifications();
        this.noItemsMode();

    }

    /**
     * contextualActionBar is set in onCreateActionMode; while it is null, no action mode has been
     * started.
     */
    public void closeActionMode() {
        if (contextualActionBar != null) {
            contextualActionBar.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any open action mode so it does not stay visible after the fragment pauses.
        closeActionMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Finishes the action mode only when the fragment is reported as no longer visible to the
        // user.
        if (contextualActionBar != null && !isVisibleToUser)
            contextualActionBar.finish();
    }

    /**
     * Multi-choice callbacks for the list's contextual action bar: they count checked items,
     * mirror the selection into the adapter and handle the penalty menu item.
     */
    private class SMMultiChoiceModeListener implements
            AbsListView.MultiChoiceModeListener {


        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // Capture total checked items
            final int checkedCount = expListView.getCheckedItemCount();
            // Update ActionMode title with total checked items
            mode.setTitle(checkedCount + " " + getString(R.string.selected));
            listAdapter.toggleSelection(position);
            listAdapter.notifyDataSetChanged();


        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_contextual_insertion_notification, menu);
            // Kept so closeActionMode, onPause and setUserVisibleHint can finish this mode later.
            contextualActionBar = mode;

            return true;


        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addInsertionNotificationToPenalty:
                    // A fresh list is made for each penalty action, so earlier selections are not
                    // carried over.
                    regionNotificationPenaltyBox = new ArrayList<>();

                    SparseBooleanArray selected = listAdapter.getSelectedIds();
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {

                        }
                    }
                    // The dialog is shown and the mode finished at once; the dialog callbacks use
                    // the field, not the mode.
                    showPenaltyDialog();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Redraws rows so selection highlighting is refreshed when the mode ends.
            listAdapter.notifyDataSetChanged();

        }

    }


    private void showPenaltyDialog() {
        // A one-element array lets the anonymous listener update the choice from a final local; it
        // starts at 0 to match the preselected item.
        final int[] selectedItem = {0};
        final String[] penaltyDialogItems = getActivity().getResources().getStringArray(R.array.notification_insertions_penalty);
        AlertDialog.Builder penaltyItemsDialog = new AlertDialog.Builder
                (getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // The title depends on how many entries the box holds; with zero entries no title is set.
        if (regionNotificationPenaltyBox.size() == 1) {
            penaltyItemsDialog.setTitle(getActivity().getResources().getString(R.string.penalty_title_insertion_single));
        } else if (regionNotificationPenaltyBox.size() > 1) {
            penaltyItemsDialog.setTitle(getActivity().getResources().getString(R.string.penalty_title_insertion_multi));
        }
        penaltyItemsDialog.setSingleChoiceItems(penaltyDialogItems, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selectedItem[0] = item;
                    }
                });

        // Set the action buttons
        penaltyItemsDialog.setPositiveButton(R.string.penalty_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Passes the index of the chosen option, 0 if the user never changed the
                // preselected one.
                MediaFragment.this.addNotificationsToPenaltybox(selectedItem[0]);
                dialog.dismiss();
            }


        });

        penaltyItemsDialog.setNegativeButton(R.string.penalty_dialog_ko, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Cancelling empties the box, so nothing is saved.
                MediaFragment.this.regionNotificationPenaltyBox.clear();
                dialog.dismiss();
            }
        });

        AlertDialog dialogToShow = penaltyItemsDialog.create();
        // Touching outside dismisses the dialog without running either button handler, leaving the
        // box unsaved and uncleared.
        dialogToShow.setCanceledOnTouchOutside(true);
        dialogToShow.show();

    }


    private void addNotificationsToPenaltybox(int selectedItem) {
        Date timeForPenaltyBox;
        // Indexes follow the order of the dialog's string array: 0 gives two hours from now, 1
        // gives eight hours, and 2 or any other index gives one day from the current date.
        switch (selectedItem) {
            case 0:
                timeForPenaltyBox = DateUtil.addHours(2);
                break;
            case 1:
                timeForPenaltyBox = DateUtil.addHours(8);
                break;
            case 2:
                timeForPenaltyBox = DateUtil.addDays(DateUtil.currentDate(), 1);
                break;
            default:
                timeForPenaltyBox = DateUtil.addDays(DateUtil.currentDate(), 1);

        }
        // Stores every entry of the box with the computed end time.
        SharedPreferenceUtil.addToPenaltyBoxByIds(this.regionNotificationPenaltyBox, timeForPenaltyBox);
    }

}
