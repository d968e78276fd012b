/*
 * Horizontal scrolling here never uses the View's own scroll position: scrollOffset is the one
 * piece of shared state, and every drag, fling and setSelection changes it only through the
 * private scrollTo, which clamps it and requests a layout. onLayout then places the rows at
 * paddingLeft minus scrollOffset and recomputes maxScrollOffset, the bound that scrollTo and the
 * fling use. The data observer and setAdapter set dataChanged so that the next onLayout rebuilds
 * the child rows from the adapter. onMeasure inflates throwaway rows only to size the view, and
 * measureRow is shared with HelperListViewInScrollView so both measure rows alike.
 */
package com.dalteria.core.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's rows side by side and scrolls horizontally (drag and fling);
 * a tap on a row is reported to the OnItemClickListener. Meant for short lists: every row is
 * created when the data is laid out.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels the content is shifted left; kept within 0..maxScrollOffset by scrollTo and by the
     * clamp at the end of onLayout.
     */
    private int scrollOffset;
    /**
     * Set in onLayout; it is 0 before the first layout, so any scroll requested then is clamped to
     * 0.
     */
    private int maxScrollOffset;
    /**
     * Tells the next onLayout to discard the child rows and create them again from the adapter.
     */
    private boolean dataChanged;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    /**
     * X of the last ACTION_DOWN; onInterceptTouchEvent compares later moves against it.
     */
    private float downX;

    /**
     * onChanged keeps the current offset, so an update does not jump back to the start;
     * onInvalidated also resets it to 0.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            scrollOffset = 0;
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, and the list starts again at
        // offset 0.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        scrollOffset = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the row at the position starts at the left edge (as far as the content
     * allows).
     */
    @Override
    public void setSelection(int position) {
        // Rows exist as children only after a layout, so before the first layout this returns
        // without scrolling.
        if (adapter == null || position < 0 || position >= getChildCount()) {
            return;
        }
        // Turns the row's on-screen left into its content position, e.g. padding 10, offset 50,
        // row left 160 gives 160 + 50 - 10 = 200; scrollTo then clamps 200 to maxScrollOffset.
        scrollTo(getChildAt(position).getLeft() + scrollOffset - getPaddingLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Unbounded rows when the parent gives no height; otherwise rows may be at most the height
        // less the vertical padding.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        int contentWidth = 0;
        int contentHeight = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // These views are created with no convertView only to be measured and are never
                // added; onLayout creates its own.
                View child = adapter.getView(i, null, this);
                child.setLayoutParams(rowParams(child));
                measureRow(child, childHeightSpec);
                contentWidth += child.getMeasuredWidth();
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
            }
        }
        // e.g. rows 800 wide plus padding 20 under an AT_MOST 400 spec resolve to 400; the
        // overflow is what scrolling reveals.
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        // A changed row count also forces a rebuild, in case the adapter changed without
        // notifying.
        if (dataChanged || getChildCount() != adapter.getCount()) {
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                // The last argument skips the extra layout request that adding a child would
                // otherwise make during this pass.
                addViewInLayout(child, -1, rowParams(child), true);
            }
            dataChanged = false;
        }
        int childHeight = Math.max(0, bottom - top - getPaddingTop() - getPaddingBottom());
        // Rows are laid out from the left padding shifted left by the offset.
        int x = getPaddingLeft() - scrollOffset;
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureRow(child, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Rows are centred vertically, e.g. height 100 and row 60 give a top of paddingTop +
            // 20.
            int childTop = getPaddingTop() + (childHeight - h) / 2;
            child.layout(x, childTop, x + w, childTop + h);
            x += w;
            contentWidth += w;
        }
        int visibleWidth = right - left - getPaddingLeft() - getPaddingRight();
        // e.g. rows 800 wide in 380 visible gives 420; content narrower than the view gives 0.
        maxScrollOffset = Math.max(0, contentWidth - visibleWidth);
        // After the data shrinks, the rows were just placed with the old offset, so the clamped
        // offset needs another layout.
        if (scrollOffset > maxScrollOffset) {
            scrollOffset = maxScrollOffset;
            requestLayout();
        }
    }

    @Override
    public void computeScroll() {
        // Advances a fling one frame at a time: each frame moves to the scroller's x and posts the
        // next frame until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Rows with their own click handling still get taps; a horizontal drag is taken over.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                // The detector sees DOWN even when a child takes the tap, so onDown stops a fling
                // and later scroll distances have a start.
                gestureDetector.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel is checked; once it passes the slop the rest of the
                // gesture comes to onTouchEvent.
                return Math.abs(ev.getX() - downX) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Not View.scrollTo: the offset is applied by re-laying out the rows, so it only requests a
     * layout when the clamped value differs.
     */
    private void scrollTo(int offset) {
        int clamped = Math.max(0, Math.min(offset, maxScrollOffset));
        if (clamped != scrollOffset) {
            scrollOffset = clamped;
            requestLayout();
        }
    }

    /**
     * Measures a row at its own width (its layout width when fixed, else its content's) and at
     * its fixed height or within the given height.
     */
    static void measureRow(View child, int heightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT widths are negative, so both measure at the content's own
        // width.
        int widthSpec = lp != null && lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        }
        child.measure(widthSpec, heightSpec);
    }

    private ViewGroup.LayoutParams rowParams(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params != null ? params : new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling; returning true makes the detector go on reporting the
            // gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Stops a vertical parent such as a ScrollView from taking the rest of the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is positive when the finger moves left, which moves the content left by
            // raising the offset.
            scrollTo(scrollOffset + (int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated for the same reason; the fling is bounded by 0..maxScrollOffset
            // and run by computeScroll.
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxScrollOffset, 0, 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Event and child bounds are both in this view's coordinates, and child i is
                // adapter position i since rows are added in adapter order.
                if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                        && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    performItemClick(child, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    }
}
