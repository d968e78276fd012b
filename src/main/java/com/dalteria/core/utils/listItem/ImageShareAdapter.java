package com.dalteria.core.utils.listItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalteria.R;

import java.util.List;

/**
 * One image per item (the share targets of the channel share dialog), inflated from the layout
 * given to the constructor: either an ImageView root or a layout holding the ImageView image.
 */
public class ImageShareAdapter extends ArrayAdapter<ImageItem> {

    private int layoutResID;

    public ImageShareAdapter(Context context, int layoutResourceID, List<ImageItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        // The layout's root must be an ImageView, or it must hold one with id image.
        ImageView image = view instanceof ImageView ? (ImageView) view : (ImageView) view.findViewById(R.id.image);
        // Set on every call, so a recycled row never keeps the previous item's image. Items must
        // not be null.
        image.setImageResource(getItem(position).getDrawableResID());
        return view;
    }
}
