/*
 * Each row is inflated once and its three child lookups are cached in a ViewHolder stored as the
 * view's tag, so recycled rows skip findViewById. Every bind then fills the title and either shows
 * or hides the value and icon according to the item, so the same layout serves rows with or
 * without them.
 */
package com.dalteria.core.utils.listItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.R;

import java.util.List;

/**
 * Rows of a name, an optional value and an optional icon, inflated from the layout given to the
 * constructor (which holds the ids title, value and icon).
 */
public class CustomListItemAdapter extends ArrayAdapter<ListItem> {

    private int layoutResID;

    public CustomListItemAdapter(Context context, int layoutResourceID, List<ListItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        if (view == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it, because the ListView adds the row itself.
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
            holder = new ViewHolder();
            // A layout may omit any of the three ids, and findViewById then yields null; every
            // holder field is checked for null below so such layouts still bind.
            holder.title = view.findViewById(R.id.title);
            holder.value = view.findViewById(R.id.value);
            holder.icon = view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            // The tag is only ever set to a ViewHolder above, so the cast holds for views this
            // adapter created.
            holder = (ViewHolder) view.getTag();
        }

        ListItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item.getName());
        }
        // Every field is set on both branches because rows are recycled.
        if (holder.value != null) {
            if (item.getValue() != null) {
                holder.value.setText(item.getValue());
                holder.value.setVisibility(View.VISIBLE);
            } else {
                holder.value.setText(null);
                holder.value.setVisibility(View.GONE);
            }
        }
        if (holder.icon != null) {
            // An image resource id of 0 is the "no icon" value, e.g. rows built with the name and
            // value constructor leave it at 0.
            if (item.getImgResID() != 0) {
                holder.icon.setImageResource(item.getImgResID());
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private static class ViewHolder {
        TextView title;
        TextView value;
        ImageView icon;
    }
}
