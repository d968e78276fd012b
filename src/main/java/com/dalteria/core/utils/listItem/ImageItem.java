package com.dalteria.core.utils.listItem;

/**
 * One image entry (a drawable resource id) shown by ImageShareAdapter.
 */
public class ImageItem {

    private int drawableResID;

    public ImageItem(int drawableResID) {
        this.drawableResID = drawableResID;
    }

    /**
     * ImageShareAdapter passes this id to ImageView.setImageResource.
     */
    public int getDrawableResID() {
        return drawableResID;
    }

    public void setDrawableResID(int drawableResID) {
        this.drawableResID = drawableResID;
    }
}
