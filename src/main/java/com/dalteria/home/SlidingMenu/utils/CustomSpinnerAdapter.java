/*
 * Shows each SpinnerItem as an image-only row, and uses getCustomView for both the closed view and
 * the drop-down list. Rows are inflated from the layout given to the constructor, which must
 * contain an ImageView with id left_pic. The image comes from the item's drawable resource ID.
 * Both constructors keep the list reference, so getCustomView reads from the list the base
 * ArrayAdapter was given.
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

public class CustomSpinnerAdapter extends ArrayAdapter<SpinnerItem> {

	Context context;
	int layoutResID;
	List<SpinnerItem> spinnerData;

	/**
	 * The text view id goes only to the base class; getCustomView never reads it.
	 */
	public CustomSpinnerAdapter(Context context, int layoutResourceID, int textViewResourceId, List<SpinnerItem> listItems) {
		super(context, layoutResourceID, textViewResourceId, listItems);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.spinnerData = listItems;
	}

	public CustomSpinnerAdapter(Context context, int layoutResourceID, List<SpinnerItem> listItems) {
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

		// Inflation and the left_pic lookup happen only for new views; recycled ones get their
		// holder back from the tag. The inflater comes from the context cast to Activity.
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResID, parent, false);

			spinnerHolder = new SpinnerHolder();
			spinnerHolder.userImage = view.findViewById(R.id.left_pic);
			view.setTag(spinnerHolder);
		} else {
			spinnerHolder = (SpinnerHolder) view.getTag();
		}

		SpinnerItem spinnerItem = this.spinnerData.get(position);
		// The item's ID must name an existing drawable, or Resources throws NotFoundException.
		spinnerHolder.userImage.setImageDrawable(view.getResources().getDrawable(spinnerItem.getDrawableResID()));

		return view;
	}

	private static class SpinnerHolder {
		ImageView userImage;
	}
}
