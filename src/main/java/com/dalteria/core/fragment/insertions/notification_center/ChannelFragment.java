/*
 * Shows the stored channel notifications as a list with one row per channel, and lets the user
 * open a channel or mute several at once. initListView loads the saved notifications, collapses
 * them by channel id, and wires a tap handler and a multi-select contextual action bar. It runs
 * when the view is created and again on every resume. Picking the mute action copies the checked
 * rows into regionNotificationPenaltyBox, which showPenaltyDialog and addNotificationsToPenaltybox
 * then read to store an expiry date and drop those rows. The action bar is finished when the
 * fragment pauses or is reported hidden.
 */
package com.dalteria.core.fragment.insertions.notification_center;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.fragment.insertions.notification_center.adapter.ChannelsListAdapter;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChannelFragment extends Fragment {

    private ListView channelListView;
    private TextView textNoChannels;

    /**
     * Replaced on every initListView call, and both branches there pass the new instance to
     * setAdapter, so other methods act on the adapter the list view currently shows.
     */
    private ChannelsListAdapter channelsListAdapter;
    /**
     * The mode last created by the multi-select listener, kept so that closeActionMode, onPause
     * and setUserVisibleHint can end it from outside the listener.
     */
    private ActionMode contextualActionBar;
    /**
     * Rows chosen for muting: filled when the mute action is picked, then read by the dialog title
     * logic and by addNotificationsToPenaltybox.
     */
    private List<NotificationObject> regionNotificationPenaltyBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.notification_channel_fragment, container, false);
        channelListView = view.findViewById(R.id.channelList);
        textNoChannels = view.findViewById(R.id.textNoChannels);

        initListView();
        return view;
    }

    private void initListView() {
        channelsListAdapter = new ChannelsListAdapter(getActivity(), new ArrayList<NotificationObject>());
        // Duplicates are removed before the emptiness check, so several stored notifications for
        // one channel give a single row.
        final List<NotificationObject> channelNotifications = removeChannelDuplicate(SharedPreferenceUtil.loadChannelsNotificationsFromSharedPreferences());

        // On an empty list the view gets the empty adapter built above, under the placeholder.
        if (SharedPreferenceUtil.listIsNotEmpty(channelNotifications)) {
            channelsListAdapter = new ChannelsListAdapter(getActivity(), channelNotifications);
            channelListView.setAdapter(channelsListAdapter);
            textNoChannels.setVisibility(View.GONE);
            // Listeners are attached only when there is something to show; the empty branch below
            // sets none.
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Resolves the tapped position against the list the adapter was built from.
                    NotificationObject notificationObject = channelNotifications.get(position);

                    Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
                    // The channel id is passed as text under this key.
                    intent.putExtra("com.dalteria.channel.id", String.valueOf(notificationObject.getRegion().getChannelId()));
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                    // Marked read after the detail screen is started, keyed by the region id
                    // rather than the channel id.
                    channelsListAdapter.setChannelAsRead(notificationObject.getRegion().getId());
                }
            });
            // In modal multi-choice mode a long press starts the contextual action mode, and later
            // taps toggle checks instead of firing the click listener.
            channelListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            channelListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    final int checkedCount = channelListView.getCheckedItemCount();
                    // The title uses the list view's own checked count; three checked rows give "3
                    // " followed by the selected string.
                    mode.setTitle(checkedCount + " " + getString(R.string.selected));
                    // The adapter keeps its own selection, toggled on each change, and the mute
                    // action reads that set rather than the list view's.
                    channelsListAdapter.toggleSelection(position);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.menu_contextual_notification, menu);
                    contextualActionBar = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu did not change.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.addNotificationToPenalty:
                            regionNotificationPenaltyBox = new ArrayList<>();

                            // keyAt is used as the adapter position, and an entry can hold false,
                            // so only entries whose value is true are collected.
                            SparseBooleanArray selectedItem = channelsListAdapter.getSelectedIds();
                            for (int i = (selectedItem.size() - 1); i >= 0; i--) {
                                if (selectedItem.valueAt(i)) {
                                    NotificationObject selectedNotification = channelsListAdapter.getItem(selectedItem.keyAt(i));
                                    regionNotificationPenaltyBox.add(selectedNotification);
                                }
                            }
                            // The box is filled before mode.finish(), because finishing triggers
                            // onDestroyActionMode, which clears the adapter selection this loop
                            // reads.
                            showPenaltyDialog();
                            mode.finish();

                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs on every exit from the mode, including mode.finish() above and the
                    // lifecycle closes below, so the next session starts from a cleared adapter
                    // selection.
                    channelsListAdapter.removeSelection();
                }
            });
        } else {
            channelListView.setAdapter(channelsListAdapter);
            textNoChannels.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public: asks the adapter to delete its channel notifications and shows the placeholder
     * without checking the count.
     */
    public void deleteNotifications() {
        channelsListAdapter.deleteChannelNotifications();
        textNoChannels.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Reloads before super.onResume so notifications stored while the fragment was away
        // appear; this also replaces the adapter and drops its selection.
        initListView();
        super.onResume();
    }

    public void closeActionMode() {
        if (contextualActionBar != null) {
            contextualActionBar.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends a running contextual action bar so it does not outlive the paused fragment.
        closeActionMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Finishes the bar only when the fragment becomes hidden; becoming visible leaves it
        // alone.
        if (contextualActionBar != null && !isVisibleToUser) {
            contextualActionBar.finish();
        }
    }

    private void showPenaltyDialog() {
        // One-element array so the anonymous choice listener can write the pick. It starts at 0,
        // matching the preselected item, so confirming without touching the list uses the first
        // option.
        final int[] selected = {0};

        String[] items = getActivity().getResources().getStringArray(R.array.notification_channels_penalty);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // No title is set when the box is empty, for example when no selection entry held true.
        if (regionNotificationPenaltyBox.size() == 1) {
            builder.setTitle(getActivity().getResources().getString(R.string.penalty_title_channel_single));
        } else if (regionNotificationPenaltyBox.size() > 1) {
            builder.setTitle(getActivity().getResources().getString(R.string.penalty_title_channel_multi));
        }

        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selected[0] = i;
            }
        });
        builder.setPositiveButton(R.string.penalty_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addNotificationsToPenaltybox(selected[0]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.penalty_dialog_ko, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops the gathered rows. Touching outside dismisses without running
                // either handler, leaving the box as it is until the next mute action replaces it.
                regionNotificationPenaltyBox.clear();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void addNotificationsToPenaltybox(int selected) {
        Date date;
        // Maps the option index to an expiry counted from currentDate(): 0 gives 1 day, 1 gives 7
        // and 2 gives 30, and any other index falls back to 1 day. Picking the second option
        // therefore stores a date one week ahead.
        switch (selected) {
            case 0:
                date = DateUtil.addDays(DateUtil.currentDate(), 1);
                break;
            case 1:
                date = DateUtil.addDays(DateUtil.currentDate(), 7);
                break;
            case 2:
                date = DateUtil.addDays(DateUtil.currentDate(), 30);
                break;
            default:
                date = DateUtil.addDays(DateUtil.currentDate(), 1);
                break;
        }

        // Stores the expiry first, then removes the same rows from the adapter; the placeholder is
        // shown once nothing is left.
        SharedPreferenceUtil.addToPenaltyBoxByIds(regionNotificationPenaltyBox, date);
        channelsListAdapter.deletePenaltyChannelNotifications(regionNotificationPenaltyBox);
        if (channelsListAdapter.getCount() == 0) {
            textNoChannels.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps one notification per channel id. Because put overwrites, ids 5, 5, 9 leave the second
     * 5 entry and the 9 entry. The input list itself is cleared, refilled in HashMap order rather
     * than stored order, and returned.
     */
    private List<NotificationObject> removeChannelDuplicate(List<NotificationObject> channelList) {
        HashMap<Object, NotificationObject> channelListNoDuplicate = new HashMap<>();
        for (NotificationObject channel : channelList) {
            channelListNoDuplicate.put(channel.getRegion().getChannelId(), channel);
        }
        channelList.clear();
        channelList.addAll(channelListNoDuplicate.values());
        return channelList;
    }
}
