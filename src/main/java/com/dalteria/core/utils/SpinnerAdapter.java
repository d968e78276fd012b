package com.dalteria.core.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Text entries for a spinner, shown with the row layout given to the constructor (a TextView
 * root); the drop-down uses the layout set with setDropDownViewResource.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * With no text field id, ArrayAdapter needs the row layout's root to be a TextView and throws
     * otherwise.
     */
    public SpinnerAdapter(Context context, int layoutResourceID, List<String> items) {
        super(context, layoutResourceID, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the closed spinner's view is changed; getDropDownView is not, so drop-down entries
        // may still wrap.
        View view = super.getView(position, convertView, parent);
        // The closed spinner shows one line: long labels are cut rather than wrapped.
        if (view instanceof TextView) {
            ((TextView) view).setSingleLine(true);
        }
        return view;
    }
}
