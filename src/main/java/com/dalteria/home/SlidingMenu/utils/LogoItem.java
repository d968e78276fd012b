/*
 * Holds one drawable resource ID that LogoAdapter shows as the image of one row.
 */
package com.dalteria.home.SlidingMenu.utils;

public class LogoItem {
	int drawableResID;

	public LogoItem(int drawableResID) {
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
