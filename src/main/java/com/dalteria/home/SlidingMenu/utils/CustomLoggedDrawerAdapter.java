/*
 * Draws each DrawerItem in the side menu as one of three row kinds: a spinner row holding a nested
 * one-logo list, a title row, or an item row with a name and an icon. All three sections live in
 * the same inflated layout, and getView shows one and hides the others, so a recycled view from
 * any row kind can show any other kind. The highlighted row comes from SharedPreferenceUtil on
 * every getView call. A DrawerItemHolder kept in the view tag saves repeated findViewById lookups.
 */
package com.dalteria.home.SlidingMenu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteria.R;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.StringUtils;
import com.dalteria.core.utils.circle_image_transformation.CropCircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CustomLoggedDrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context context;
	List<DrawerItem> drawerItemList;
	int layoutResID;
	int mCurrentSelectedPosition;

	public CustomLoggedDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems, int currentSelectedPosition) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		this.drawerItemList = listItems;
		this.layoutResID = layoutResourceID;
		this.mCurrentSelectedPosition = currentSelectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The stored selection replaces the constructor value each time a row is drawn, so the
		// highlight follows whatever position was last stored, not the one passed in.
		mCurrentSelectedPosition = SharedPreferenceUtil.getCurrentSelectedPosition();

		DrawerItemHolder drawerHolder;
		View view = convertView;

		if (view == null) {
			// The cast needs the context given to the constructor to be an Activity; any other
			// Context throws ClassCastException here.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new DrawerItemHolder();

			view = inflater.inflate(layoutResID, parent, false);

			drawerHolder.ItemName = view.findViewById(R.id.drawer_itemName);
			drawerHolder.icon = view.findViewById(R.id.drawer_icon);
			drawerHolder.view = view.findViewById(R.id.drawerView);
			drawerHolder.title = view.findViewById(R.id.drawerTitle);
			drawerHolder.headerLayout = view.findViewById(R.id.headerLayout);
			drawerHolder.itemLayout = view.findViewById(R.id.itemLayout);
			drawerHolder.spinnerLayout = view.findViewById(R.id.spinnerLayout);
			drawerHolder.headerBottomLine = view.findViewById(R.id.headerBottomLine);
			view.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();

		}
		// The activated state and the background are set for every row, selected or not, so a
		// recycled view drops the highlight of its old position; with selection 2, row 2 gets
		// side_menu_selected_item_list and all others transparent.
		view.setActivated(mCurrentSelectedPosition == position);
		view.setBackgroundColor(getContext().getResources().getColor(mCurrentSelectedPosition == position ? R.color.side_menu_selected_item_list : R.color.transparent));

		DrawerItem dItem = this.drawerItemList.get(position);

		// The spinner check comes first, so an item flagged as a spinner is drawn as one even if
		// it also has a title.
		if (dItem.isSpinner()) {
			drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
			drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
			drawerHolder.spinnerLayout.setVisibility(View.VISIBLE);

			// The list is filled after the adapter is built; the adapter keeps this same list
			// object as spinnerData, so the added logo is what it shows. A new adapter is built
			// each time this row is bound.
			List<SpinnerItem> spinnerData = new ArrayList<SpinnerItem>();
			CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(context, R.layout.custom_spinner_item, spinnerData);
			SpinnerItem sp = new SpinnerItem(R.mipmap.logo_dalteria_side);
			spinnerData.add(sp);
			drawerHolder.view.setAdapter(spinnerAdapter);
		} else if (dItem.getTitle() != null) {
			// Only a title that is not a header hides the bottom line.
			if (!dItem.isHeader()) {
				drawerHolder.headerBottomLine.setVisibility(View.INVISIBLE);
			}

			drawerHolder.headerLayout.setVisibility(View.VISIBLE);
			drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
			drawerHolder.spinnerLayout.setVisibility(View.INVISIBLE);
			drawerHolder.title.setText(dItem.getTitle());

			Log.d("Getview", "Passed4");

		} else {
			drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
			drawerHolder.spinnerLayout.setVisibility(View.INVISIBLE);
			drawerHolder.itemLayout.setVisibility(View.VISIBLE);
			// A recycled row may still show the icon of the row it showed before.
			drawerHolder.ItemName.setCompoundDrawables(null, null, null, null);
			drawerHolder.icon.setImageDrawable(null);

			// Image source order is a non-empty URL, then a nonzero resource ID, then the default
			// avatar. A URL is loaded by Picasso into the icon, cropped to a circle; a resource ID
			// is drawn as the right-hand drawable of the name text, with 15dp padding (30 px at
			// density 2.0).
			if (StringUtils.hasLength(dItem.getImgResURL())) {
				Picasso.with(getContext()).load(dItem.getImgResURL()).transform(new CropCircleTransformation())
						.into(drawerHolder.icon);
			} else if (dItem.getImgResID() != 0) {
				drawerHolder.ItemName.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(dItem.getImgResID()), null);
				drawerHolder.ItemName.setCompoundDrawablePadding(
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()));
			} else {
				drawerHolder.icon.setImageResource(R.mipmap.photo_avatar);
			}

			drawerHolder.ItemName.setText(dItem.getItemName());

		}
		return view;
	}

	/**
	 * Caches the row's subviews, looked up once by id when the row is inflated.
	 */
	private static class DrawerItemHolder {
		TextView ItemName;
		ImageView icon;

		ListView view;
		TextView title;

		LinearLayout headerLayout;
		LinearLayout itemLayout;
		LinearLayout spinnerLayout;

		View headerBottomLine;
	}
}
