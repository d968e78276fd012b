/*
 * The adapter keeps three source lists, namely feed insertions, suggested channels and channel
 * pseudo-insertions, and merges them into rows in buildRows. The constructor and each update
 * method fill or replace one source and then rebuild, with update methods also notifying the list.
 * getView binds each row through InsertionRowBinder and attaches click and dismiss handlers that
 * start the detail screens. A dismissed channel is removed from the sources only after the backend
 * call succeeds. The context is expected to be an activity: the dismiss path casts it to
 * FragmentActivity, while start also copes with other contexts.
 */
package com.dalteria.core.utils.ListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.activity.insertion.InsertionActivity;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.mainfeed.MainFeedList;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.singleton_bundle.SingletonInsertionDetailClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The home feed (also the calendar results): the insertions of the feed, then the channels
 * suggested near the user (under a section title), then nearby channels shown as
 * pseudo-insertions (type SUGGESTED_CHANNEL) that are not already suggested. A tap on an
 * insertion opens it in InsertionActivity, paged over the feed's insertions; a tap on a channel
 * opens ChannelDetailActivity; a suggested channel can be dismissed.
 */
public class CustomInsertionListAdapter extends BaseAdapter {

    private static final String TAG = CustomInsertionListAdapter.class.getSimpleName();
    /**
     * View types reported by getItemViewType; getViewTypeCount must stay equal to their number.
     */
    private static final int TYPE_INSERTION = 0;
    private static final int TYPE_CHANNEL = 1;

    private final Context context;
    private final List<Insertion> insertions = new ArrayList<>();
    private final List<Channel> suggestedChannels = new ArrayList<>();
    /**
     * Pseudo-insertions whose channel is null are kept here but skipped by buildRows.
     */
    private final List<Insertion> channelInsertions = new ArrayList<>();
    /**
     * The rows in display order: Insertion or Channel objects.
     */
    private final List<Object> rows = new ArrayList<>();

    public CustomInsertionListAdapter(Context context, List<MainFeedList> mainFeedList) {
        this.context = context;
        if (mainFeedList != null) {
            for (MainFeedList block : mainFeedList) {
                if (block == null) {
                    continue;
                }
                if (block.getInsertions() != null) {
                    for (Insertion insertion : block.getInsertions()) {
                        if (InsertionRowBinder.isSuggestedChannel(insertion)) {
                            channelInsertions.add(insertion);
                        } else if (insertion != null) {
                            insertions.add(insertion);
                        }
                    }
                }
                if (block.getSuggestedChannels() != null) {
                    suggestedChannels.addAll(block.getSuggestedChannels());
                }
            }
        }
        // Only rows are built; no observer is registered yet, so there is nothing to notify.
        buildRows();
    }

    /**
     * Replaces the feed's insertions (channel pseudo-insertions in the list are kept apart, as
     * if passed to updateInsertionsListWithChannels).
     */
    public void updateInsertionsList(List<Insertion> list) {
        insertions.clear();
        List<Insertion> pseudo = new ArrayList<>();
        if (list != null) {
            for (Insertion insertion : list) {
                if (InsertionRowBinder.isSuggestedChannel(insertion)) {
                    pseudo.add(insertion);
                } else if (insertion != null) {
                    insertions.add(insertion);
                }
            }
        }
        // The nearby channels are replaced only when the new list carries pseudo-insertions, e.g.
        // five plain insertions leave the current nearby channels as they were.
        if (!pseudo.isEmpty()) {
            channelInsertions.clear();
            channelInsertions.addAll(pseudo);
        }
        refresh();
    }

    /**
     * Replaces the nearby channels shown as pseudo-insertions after the feed.
     */
    public void updateInsertionsListWithChannels(List<Insertion> list) {
        channelInsertions.clear();
        if (list != null) {
            for (Insertion insertion : list) {
                if (insertion != null && insertion.getChannel() != null) {
                    channelInsertions.add(insertion);
                }
            }
        }
        refresh();
    }

    /**
     * Replaces the suggested channels.
     */
    public void updateSuggestedChannelList(List<Channel> list) {
        suggestedChannels.clear();
        if (list != null) {
            for (Channel channel : list) {
                if (channel != null) {
                    suggestedChannels.add(channel);
                }
            }
        }
        refresh();
    }

    private void refresh() {
        // Rows are rebuilt before notifying so the list reads the new count.
        buildRows();
        notifyDataSetChanged();
    }

    private void buildRows() {
        rows.clear();
        // Feed insertions are not deduplicated; only channels are, by id.
        rows.addAll(insertions);
        // Suggested channels come first, so a nearby channel with the same id is dropped, e.g.
        // suggested ids 4, 7, 4 and nearby 7, 9 give rows 4, 7, 9.
        Set<Integer> shownChannels = new HashSet<>();
        for (Channel channel : suggestedChannels) {
            if (shownChannels.add(channel.getId())) {
                rows.add(channel);
            }
        }
        for (Insertion insertion : channelInsertions) {
            // A pseudo-insertion stands for its channel; without one there is nothing to open.
            if (insertion.getChannel() != null && shownChannels.add(insertion.getChannel().getId())) {
                rows.add(insertion);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object row = rows.get(position);
        // The id comes from the insertion or the channel according to the row type.
        return row instanceof Insertion ? ((Insertion) row).getId() : ((Channel) row).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Pseudo-insertions are Insertion objects, so they use the insertion layout.
        return rows.get(position) instanceof Channel ? TYPE_CHANNEL : TYPE_INSERTION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object row = rows.get(position);
        View view;
        if (row instanceof Channel) {
            view = InsertionRowBinder.channelView(context, convertView, parent);
            // The section title goes on the first suggested channel only.
            boolean first = position == 0 || !(rows.get(position - 1) instanceof Channel);
            InsertionRowBinder.bindChannel(context, view, (Channel) row,
                    first ? context.getString(R.string.ui_suggested_channels) : null);
            // Handlers are set on every bind because a recycled view still holds the previous
            // row's.
            view.setOnClickListener(v -> openChannel(((Channel) row).getId()));
            View dismiss = view.findViewById(R.id.ui_channel_dismiss);
            // Made visible on each bind, whatever state the recycled view carried.
            dismiss.setVisibility(View.VISIBLE);
            dismiss.setOnClickListener(v -> dismissSuggestedChannel((Channel) row));
        } else {
            final Insertion insertion = (Insertion) row;
            view = InsertionRowBinder.insertionView(context, convertView, parent);
            InsertionRowBinder.bindInsertion(context, view, insertion, true);
            view.setOnClickListener(v -> {
                // A pseudo-insertion opens its channel rather than an insertion page.
                if (InsertionRowBinder.isSuggestedChannel(insertion)) {
                    openChannel(insertion.getChannel().getId());
                } else {
                    openInsertion(insertion);
                }
            });
        }
        return view;
    }

    /**
     * Asks the backend not to suggest the channel again, then drops its row; a guest gets the
     * login prompt instead.
     */
    private void dismissSuggestedChannel(Channel channel) {
        if (SharedPreferenceUtil.isGuestUser()) {
            new LoginDialog().show(((FragmentActivity) context).getSupportFragmentManager(), "LoginDialogFragment");
            return;
        }
        CompositionRoot.getChannelManager(context).deleteSuggestedChannel(channel.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> {
                    // The row's own instance is removed; nearby copies of the same channel go too,
                    // else buildRows would now show them in its place.
                    suggestedChannels.remove(channel);
                    // Walks backwards so removing an entry does not skip the next one.
                    for (int i = channelInsertions.size() - 1; i >= 0; i--) {
                        Channel nearby = channelInsertions.get(i).getChannel();
                        if (nearby != null && nearby.getId() == channel.getId()) {
                            channelInsertions.remove(i);
                        }
                    }
                    refresh();
                }, e -> Log.w(TAG, "suggested channel not dismissed", e));
    }

    private void openInsertion(Insertion insertion) {
        // The detail screen pages over the feed's insertions, starting on the tapped one.
        SingletonInsertionDetailClass.getInstance().setData(new ArrayList<>(insertions));
        Intent intent = new Intent(context, InsertionActivity.class);
        // Ids travel as strings in the extras.
        intent.putExtra(BundleConstant.INSERTION_ID, String.valueOf(insertion.getId()));
        if (insertion.getChannel() != null) {
            intent.putExtra(BundleConstant.CHANNEL_ID, String.valueOf(insertion.getChannel().getId()));
        }
        start(intent);
    }

    private void openChannel(int channelId) {
        Intent intent = new Intent(context, ChannelDetailActivity.class);
        intent.putExtra(BundleConstant.CHANNEL_ID, String.valueOf(channelId));
        start(intent);
    }

    private void start(Intent intent) {
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } else {
            // Starting an activity from a non-activity context needs a new task, and the slide
            // transition is only applied when the context is an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
