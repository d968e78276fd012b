package com.dalteria.core.utils.CustomScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to its EndlessScrollListener, so the listener
 * can tell when the bottom has been reached and load the next page.
 */
public class EndlessScrollView extends ScrollView {

    private EndlessScrollListener scrollViewListener = null;

    public EndlessScrollView(Context context) {
        super(context);
    }

    public EndlessScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null listener stops the reports (used while a page is loading).
     */
    public void setScrollViewListener(EndlessScrollListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            // l and t are the new scroll offsets, and oldl and oldt the previous ones. The bottom
            // is reached when t plus the view height equals the child height. For example, a 3000
            // px child in a 1000 px view is at the bottom at t = 2000.
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
