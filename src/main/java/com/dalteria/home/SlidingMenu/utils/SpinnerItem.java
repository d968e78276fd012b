package com.dalteria.home.SlidingMenu.utils;

/**
 * Holds the drawable resource id of one image entry shown by CustomSpinnerAdapter.
 */
public class SpinnerItem {
	/**
	 * Package-private, so classes in this package can change it without the setter.
	 */
	int drawableResID;

	public SpinnerItem(int drawableResID) {
		super();
		this.drawableResID = drawableResID;
	}

	public int getDrawableResID() {
		return drawableResID;
	}

	public void setDrawableResID(int drawableResID) {
		this.drawableResID = drawableResID;
	}
}
