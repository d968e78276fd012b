package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalteria.core.dto.insertions.Channel;

import java.util.List;

/**
 * Channel rows (picture, name, main category, address) for related channels and search
 * results. Taps are handled by the list's OnItemClickListener.
 */
public class RelatedChannelsAdapter extends ArrayAdapter<Channel> {

    public RelatedChannelsAdapter(Context context, List<Channel> channels) {
        super(context, 0, channels);
    }

    /**
     * Appends a page of channels and refreshes the list.
     */
    public void addItems(List<Channel> channels) {
        // A null page is ignored. ArrayAdapter.addAll refreshes the list unless notifyOnChange was
        // turned off.
        if (channels != null) {
            addAll(channels);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = InsertionRowBinder.channelView(getContext(), convertView, parent);
        // A null section, so channel rows here never show a section header.
        InsertionRowBinder.bindChannel(getContext(), view, getItem(position), null);
        return view;
    }
}
