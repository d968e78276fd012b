/*
 * Holds the data for one side menu row, and the constructor used decides which kind
 * CustomLoggedDrawerAdapter draws: a name with a resource icon, a name with an image URL, a
 * spinner, or a title. The spinner and title constructors chain to the URL one with nulls, so they
 * leave the name and URL null and imgResID at 0.
 */
package com.dalteria.home.SlidingMenu.utils;

public class DrawerItem {

	String ItemName;
	int imgResID;
	String imgResURL;
	String title;
	boolean isHeader;
	boolean isSpinner;

	public DrawerItem(String itemName, int imgResID) {
		super();
		ItemName = itemName;
		this.imgResID = imgResID;
	}

	public DrawerItem(String itemName, String imgResURL) {
		super();
		ItemName = itemName;
		this.imgResURL = imgResURL;
	}

	public DrawerItem(boolean isSpinner) {
		this(null, (String) null);
		this.isSpinner = isSpinner;
	}

	/**
	 * With isHeader false this is still drawn as a title row; only the header bottom line is
	 * hidden.
	 */
	public DrawerItem(String title, boolean isHeader) {
		this(null, (String) null);
		this.title = title;
		this.isHeader = isHeader;
	}

	public String getItemName() {
		return ItemName;
	}

	public void setItemName(String itemName) {
		ItemName = itemName;
	}

	public String getImgResURL() {
		return imgResURL;
	}

	public void setImgResURL(String imgResURL) {
		this.imgResURL = imgResURL;
	}

	public int getImgResID() {
		return imgResID;
	}

	public void setImgResID(int imgResID) {
		this.imgResID = imgResID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSpinner() {
		return isSpinner;
	}

	public boolean isHeader() {
		return isHeader;
	}

}
