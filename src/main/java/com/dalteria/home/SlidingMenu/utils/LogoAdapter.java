/*
 * Shows each LogoItem as an image-only row, and uses getCustomView for both the closed view and
 * the drop-down list, so both look the same. Rows are inflated from the constructor's layout,
 * which must contain an ImageView with id left_pic. The image is set from the item's drawable
 * resource ID. Both constructors store the list they pass to ArrayAdapter, so positions line up
 * with the base adapter's data.
 */
package com.dalteria.home.SlidingMenu.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalteria.R;

import java.util.List;

public class LogoAdapter extends ArrayAdapter<LogoItem> {

	Context context;
	int layoutResID;
	/**
	 * Holds LogoItem objects despite its name.
	 */
	List<LogoItem> spinnerData;

	public LogoAdapter(Context context, int layoutResourceID, int textViewResourceId, List<LogoItem> listItems) {
		super(context, layoutResourceID, textViewResourceId, listItems);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.spinnerData = listItems;
	}

	public LogoAdapter(Context context, int layoutResourceID, List<LogoItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.spinnerData = listItems;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {

		SpinnerHolder spinnerHolder;
		View view = convertView;

		// A new view is inflated only when none is recycled; this needs the context to be an
		// Activity for the cast.
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResID, parent, false);

			spinnerHolder = new SpinnerHolder();
			spinnerHolder.userImage = view.findViewById(R.id.left_pic);
			view.setTag(spinnerHolder);
		} else {
			spinnerHolder = (SpinnerHolder) view.getTag();
		}

		LogoItem spinnerItem = this.spinnerData.get(position);
		// Throws NotFoundException when the item's ID names no drawable.
		spinnerHolder.userImage.setImageDrawable(view.getResources().getDrawable(spinnerItem.getDrawableResID()));

		return view;
	}

	private static class SpinnerHolder {
		ImageView userImage;
	}
}
