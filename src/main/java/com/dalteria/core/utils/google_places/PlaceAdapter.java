package com.dalteria.core.utils.google_places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalteria.R;

import org.json.JSONObject;

/**
 * City suggestions from a Places autocomplete response: one row per prediction object, showing
 * its "description"; the row layout is a TextView root or holds the TextView text.
 */
public class PlaceAdapter extends ArrayAdapter<JSONObject> {

    private int layoutResID;

    public PlaceAdapter(Context context, int layoutResourceID, JSONObject[] predictions) {
        super(context, layoutResourceID, predictions);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text is replaced.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        // The layout's root must be a TextView, or it must hold one with id text.
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.text);
        JSONObject prediction = getItem(position);
        // A null item shows an empty row. optString gives "" when there is no "description".
        text.setText(prediction != null ? prediction.optString("description") : "");
        return view;
    }
}
