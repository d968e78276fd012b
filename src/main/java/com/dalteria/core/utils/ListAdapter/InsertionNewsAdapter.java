package com.dalteria.core.utils.ListAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalteria.core.dto.insertions.Insertion;

import java.util.List;

/**
 * A channel's news: one insertion row per insertion (date, picture, title, text, likes and
 * comments), without the channel header since the screen is the channel's own. Taps are
 * handled by the list's OnItemClickListener.
 */
public class InsertionNewsAdapter extends ArrayAdapter<Insertion> {

    public InsertionNewsAdapter(Context context, List<Insertion> insertions) {
        // Resource 0 is never inflated by ArrayAdapter, since getView below builds every row
        // itself.
        super(context, 0, insertions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = InsertionRowBinder.insertionView(getContext(), convertView, parent);
        // False hides the channel header, except on suggested-channel rows, where bindInsertion
        // shows it anyway.
        InsertionRowBinder.bindInsertion(getContext(), view, getItem(position), false);
        return view;
    }
}
