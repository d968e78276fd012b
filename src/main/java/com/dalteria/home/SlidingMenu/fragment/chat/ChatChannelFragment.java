package com.dalteria.home.SlidingMenu.fragment.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.CompositionRoot;
import com.dalteria.R;
import com.dalteria.core.activity.chat.ChatChannelActivity;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.ListAdapter.ChannelAdapter;
import com.dalteria.home.SlidingMenu.fragment.TrackedFragment;

import java.util.List;

/**
 * Lists the channels it was given; one recreated by the system lists the stored chat channels, the
 * list its host gives.
 */
public class ChatChannelFragment extends  TrackedFragment{
    List<Channel> myChannels;
    ChannelAdapter channelAdapter;

    public ChatChannelFragment(){

    }
    /**
     * The list is kept only in a field, not in arguments, so a fragment recreated by the system
     * through the empty constructor reads it from the store in onCreateView.
     */
    public ChatChannelFragment(List<Channel> myChannels){
        this.myChannels = myChannels;
    }
    public static Fragment newInstance(List<Channel> myChannels) {
        return new ChatChannelFragment(myChannels);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.chat_fragment, container, false);
        if (myChannels == null) {
            myChannels = CompositionRoot.getMyChannelsStore(getContext()).getMyChannels();
        }
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        channelAdapter = new ChannelAdapter(getContext(), myChannels);
        recyclerView.setAdapter(channelAdapter);
        channelAdapter.setClickListener((view, position) -> {
            // Uses the list the adapter was built from, so positions match.
            Channel channel = myChannels.get(position);
            Intent intent = new Intent(getContext(), ChatChannelActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.dalteria.channel.object", channel);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        });
        
        return rootView;
    }
    
    public void onResume() {
        super.onResume();
        if (this.isAdded()) {
            // Redraws rows on every resume so changes made in the chat screen show up.
            this.getActivity().runOnUiThread(() -> channelAdapter.notifyDataSetChanged());
        }
    }
}
