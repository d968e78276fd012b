/*
 * Shows the channels the user follows as an alphabetical, searchable list, and opens a channel's
 * detail screen when a row is tapped. onActivityCreated first draws the list saved in shared
 * preferences, if there is one, and then requests a fresh list. onMyChannelsSuccess saves the
 * reply under the same key, replaces the channels field and redraws through the current search
 * text. The search box filters the channels field through findChannels, which hands the matches to
 * initListView, the one place that builds the adapter and the click handler. Coming back from a
 * detail screen fetches the list again in onResume.
 */
package com.dalteria.home.SlidingMenu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dalteria.CompositionRoot;
import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.domain.AppManager;
import com.dalteria.core.domain.ChannelManager;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.ApiErrorUtils;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.ObjectUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.listItem.CustomListItemAdapter;
import com.dalteria.core.utils.listItem.ListItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyChannelsFragment extends TrackedFragment {
    private EditText searchInput;
    private ListView listView;
    private List<Channel> channels;
    /**
     * Set on the first row tap and never cleared, so from then on every onResume fetches the list
     * again.
     */
    private boolean detailChannel = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.my_channels_title), false, false, null, false);
        return inflater.inflate(R.layout.myr_channels_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up on the activity rather than on the inflated view, which works only once the
        // fragment's layout is attached, as it is by onActivityCreated.
        listView = getActivity().findViewById(R.id.list);
        String channelsInfo = SharedPreferenceUtil.readFromSharedPreferencesByKey("dalteria.following.channel.list");
        // A saved list is drawn at once, so the screen is not empty while the fetch runs. Both
        // branches fetch, and when offline the saved list is all that shows.
        if (StringUtils.hasLength(channelsInfo)) {
            channels = ObjectUtil.convertToObject(new TypeReference<List<Channel>>() {
            }, channelsInfo);
            initListView(channels);
            RetrieveChannels();
        } else {
            RetrieveChannels();
        }


        searchInput = getActivity().findViewById(R.id.mySearchChannels);
        searchInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (searchInput.getCompoundDrawables()[2] != null) {
                    // Clears the text when a finger lifts over the right-hand compound drawable,
                    // the clear icon set by the text watcher. The hit zone is that drawable's
                    // width, measured inward from the right padding. Returning false leaves normal
                    // touch handling, such as focus and cursor placement, in place.
                    if (event.getRawX() >= (searchInput.getRight() - searchInput.getPaddingRight() - searchInput.getCompoundDrawables()[2].getBounds().width())) {
                        searchInput.setText("");
                    }
                }
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text shows only the search icon, and any text adds the clear icon on the
                // right, which the touch listener above checks for.
                if (searchInput.getText().toString().matches("")) {
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.search_icon, 0, 0, 0);
                } else {
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.search_icon, 0, R.mipmap.clear, 0);
                }
                findChannels(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void findChannels(CharSequence s) {
        // Nothing loaded yet, neither from cache nor from the server
        if (this.channels == null) {
            return;
        }
        List<Channel> matchingChannels = new ArrayList<>();
        for (Channel channel : this.channels) {
            // Case-insensitive substring match: typing "new" keeps a channel named "Newsroom",
            // because "NEWSROOM" contains "NEW". An empty query matches every channel.
            if (channel.getName().toUpperCase().contains(s.toString().toUpperCase())) {
                matchingChannels.add(channel);
            }
        }
        initListView(matchingChannels);
    }

    private void initListView(final List<Channel> channels) {
        // Sorts the given list in place, so when it is handed the channels field the stored order
        // changes too. The click handler reads this same sorted list, so a row's position indexes
        // the channel that row shows.
        Collections.sort(channels, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        CustomListItemAdapter adapter = new CustomListItemAdapter(getActivity(), R.layout.my_channels_list, new ArrayList<>());
        for (Channel channel : channels) {
            adapter.add(new ListItem(channel.getName(), R.mipmap.next_big_icon));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
            intent.putExtra("com.dalteria.channel.id", String.valueOf(channels.get(position).getId()));
            startActivity(intent);
            getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            detailChannel = true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (detailChannel) {
            RetrieveChannels();
        }
    }

    private void RetrieveChannels() {
        // When offline nothing is requested, and whatever list is on screen stays.
        if (NetworkUtil.isOnline()) {
            ChannelManager channelManager = CompositionRoot.getChannelManager(getContext());
            // The subscription goes into the lifecycle-keyed container from TrackedFragment, so it
            // is disposed along with that container. The call runs on the io scheduler, and its
            // result is handled on the main thread, where the views are touched.
            cd().add(channelManager.getMyChannels()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMyChannelsSuccess, e -> {
                        System.out.println("error");
                        e.printStackTrace();
                        // Only a precondition-failed error shows a dialog; other errors are only
                        // printed.
                        if (e instanceof AppManager.PreconFailedException)
                            ApiErrorUtils.showPreconFailedExceptionDialog(getContext());
                    })
            );
        }
    }

    private void onMyChannelsSuccess(List<Channel> channels) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("dalteria.following.channel.list", ObjectUtil.convertToString(channels));
        this.channels = channels;
        // Reapplies the current search text, so a refresh keeps the user's filter. The null check
        // covers a reply that arrives before the search box is looked up.
        if (searchInput != null && !searchInput.getText().toString().isEmpty()) {
            findChannels(searchInput.getText().toString());
        } else {
            initListView(channels);
        }
    }
}
