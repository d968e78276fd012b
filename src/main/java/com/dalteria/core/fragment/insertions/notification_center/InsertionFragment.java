/*
 * Shows the stored insertion notifications as a list and lets the user open one or mute several
 * for a chosen time. initListView loads them without merging and wires a tap handler that opens
 * the insertion screen, plus a multi-select contextual action bar. It runs when the view is
 * created and again on each resume. The mute action gathers the checked rows into
 * regionNotificationPenaltyBox and shows a duration dialog; on confirm it stores an expiry for
 * those rows and removes them from the list. The action bar is ended on pause or when the fragment
 * is reported hidden.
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
import com.dalteria.core.activity.NotificationCenterActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.fragment.insertions.notification_center.adapter.InsertionsListAdapter;
import com.dalteria.core.utils.DateUtil;
import com.dalteria.core.utils.NotificationCenter.NotificationObject;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InsertionFragment extends Fragment {

    private TextView textNoInsertion;
    private ListView insertionListView;
    /**
     * Rebuilt on every initListView call and always passed to setAdapter, so the handlers below
     * reach the adapter the list view currently shows.
     */
    private InsertionsListAdapter insertionsListAdapter;

    /**
     * Last contextual mode created, held so that lifecycle methods outside the listener can finish
     * it.
     */
    private ActionMode contextualActionBar;
    /**
     * Rows picked for muting, shared by the action handler, the dialog and
     * addNotificationsToPenaltybox.
     */
    private List<NotificationObject> regionNotificationPenaltyBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_insertion_fragment, container, false);
        insertionListView = view.findViewById(R.id.insertionList);
        textNoInsertion = view.findViewById(R.id.textNoInsertion);

        initListView();

        return view;
    }

    private void initListView() {
        // Default empty adapter, used as is when nothing is stored, so the list view still gets an
        // adapter under the placeholder.
        insertionsListAdapter = new InsertionsListAdapter(getActivity(), new ArrayList<NotificationObject>());

        // Unlike the channel list, entries are not merged, so each stored notification gives its
        // own row.
        final List<NotificationObject> insertionList = SharedPreferenceUtil.loadInsertionsNotificationsFromSharedPreferences();

        if (SharedPreferenceUtil.listIsNotEmpty(insertionList)) {
            insertionsListAdapter = new InsertionsListAdapter(getActivity(), insertionList);
            insertionListView.setAdapter(insertionsListAdapter);
            textNoInsertion.setVisibility(View.GONE);
            insertionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast requires the host to be NotificationCenterActivity; any other host
                    // throws ClassCastException on tap.
                    NotificationCenterActivity activity = (NotificationCenterActivity) getActivity();
                    NotificationObject notificationObject = insertionList.get(position);
                    // Marked read by region id before the insertion screen is started.
                    insertionsListAdapter.setInsertionAsRead(notificationObject.getRegion().getId());

                    Intent intent = new Intent(activity, InsertionActivity.class);
                    // Two text extras: the announcement id under the insertion key and the channel
                    // id under the channel key.
                    intent.putExtra("com.dalteria.insertion.id", String.valueOf(notificationObject.getRegion().getAnnouncementId()));
                    intent.putExtra("com.dalteria.channel.id", String.valueOf(notificationObject.getRegion().getChannelId()));

                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                }
            });
            // A long press enters the contextual mode; from then on taps toggle checks instead of
            // opening rows.
            insertionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            insertionListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    final int checkedCount = insertionListView.getCheckedItemCount();
                    mode.setTitle(checkedCount + " " + getString(R.string.selected));
                    // The adapter keeps its own selection apart from the list view's checks, and
                    // the mute action reads the adapter's.
                    insertionsListAdapter.toggleSelection(position);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.menu_contextual_insertion_notification, menu);
                    contextualActionBar = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // False tells the framework the menu did not change.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.addInsertionNotificationToPenalty:
                            regionNotificationPenaltyBox = new ArrayList<>();
                            SparseBooleanArray selectedItem = insertionsListAdapter.getSelectedIds();

                            // Walks the selection from its last entry, uses each key as an adapter
                            // position, and takes only entries whose value is true.
                            for (int i = (selectedItem.size() - 1); i >= 0; i--) {
                                if (selectedItem.valueAt(i)) {
                                    NotificationObject selectedInsertion = insertionsListAdapter.getItem(selectedItem.keyAt(i));
                                    regionNotificationPenaltyBox.add(selectedInsertion);
                                }
                            }
                            // Gathering comes before mode.finish(), since finishing runs
                            // onDestroyActionMode, which clears the adapter selection read here.
                            showPenaltyDialog();
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs on every exit from the mode, so the next long press starts from the
                    // adapter's cleared selection.
                    insertionsListAdapter.removeSelection();
                }
            });
        } else {
            insertionListView.setAdapter(insertionsListAdapter);
            textNoInsertion.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Reloads from storage before super.onResume, replacing the adapter and any selection it
        // held.
        initListView();
        super.onResume();
    }

    public void deleteNotifications() {
        // Public: asks the adapter to delete its insertion notifications and shows the placeholder
        // unconditionally.
        insertionsListAdapter.deleteInsertionNotifications();
        textNoInsertion.setVisibility(View.VISIBLE);
    }

    public void closeActionMode() {
        if (contextualActionBar != null) {
            contextualActionBar.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the contextual bar so it does not stay open after the fragment pauses.
        closeActionMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a change to hidden finishes the bar.
        if (contextualActionBar != null && !isVisibleToUser) {
            contextualActionBar.finish();
        }
    }

    private void showPenaltyDialog() {
        // Holds the pick in an array so the listener can write it. The initial 0 matches the
        // preselected item used when the user confirms straight away.
        final int[] selected = {0};

        String[] items = getActivity().getResources().getStringArray(R.array.notification_insertions_penalty);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // With an empty box neither title applies and the dialog has none.
        if (regionNotificationPenaltyBox.size() == 1) {
            builder.setTitle(getActivity().getResources().getString(R.string.penalty_title_insertion_single));
        } else if (regionNotificationPenaltyBox.size() > 1) {
            builder.setTitle(getActivity().getResources().getString(R.string.penalty_title_insertion_multi));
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
                // Cancel empties the box. An outside touch dismisses without this handler, leaving
                // the box until the next mute action builds a new list.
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
        // Shorter windows than the channel list: 0 gives DateUtil.addHours(2), 1 gives
        // addHours(8), and 2 gives one day after currentDate(); any other index also gives one
        // day. Confirming with the untouched preselected option therefore stores the two-hour
        // value.
        switch (selected) {
            case 0:
                date = DateUtil.addHours(2);
                break;
            case 1:
                date = DateUtil.addHours(8);
                break;
            case 2:
                date = DateUtil.addDays(DateUtil.currentDate(), 1);
                break;
            default:
                date = DateUtil.addDays(DateUtil.currentDate(), 1);
                break;
        }

        // Stores the expiry before removing the same rows from the adapter, and shows the
        // placeholder once the adapter count reaches zero.
        SharedPreferenceUtil.addToPenaltyBoxByIds(regionNotificationPenaltyBox, date);
        insertionsListAdapter.deletePenaltyInsertionNotifications(regionNotificationPenaltyBox);
        if (insertionsListAdapter.getCount() == 0) {
            textNoInsertion.setVisibility(View.VISIBLE);
        }
    }
}
