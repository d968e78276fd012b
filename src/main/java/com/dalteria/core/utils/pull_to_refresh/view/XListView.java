/*
 * Touch moves in onTouchEvent resize either the header container's height or the footer content's
 * bottom margin. On release, the pulled distance is compared with headerHeight or
 * pullLoadMoreDelta to decide whether to call the listener. One shared Scroller then animates
 * whichever part was pulled back, and scrollBack tells computeScroll which one to update. The
 * pullRefreshing and pullLoading flags keep each request from firing again until the owner calls
 * stopRefresh or stopLoadMore. The view registers itself as its own scroll listener and forwards
 * events to any listener a caller sets, and setAdapter must run before the footer is part of the
 * list.
 */
package com.dalteria.core.utils.pull_to_refresh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalteria.R;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. Pulling the top of the list
 * down past the header's height and releasing calls onRefresh; pulling the end up and
 * releasing, tapping the footer, or scrolling until the footer shows calls onLoadMore. The
 * owner ends each with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Told when the user asks for fresh data or for the next page.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;
    /**
     * How far (dp) the end has to be pulled up to load more on release.
     */
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;
    /**
     * Finger movement is divided by this, so the header follows with some resistance.
     */
    private static final float OFFSET_RATIO = 1.8f;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /**
     * Raw screen Y of the previous touch event; -1 means no drag is being tracked, so the next
     * event starts a new baseline and yields a delta of 0.
     */
    private float lastY = -1;
    private Scroller scroller;
    /**
     * Says which part the shared scroller is animating; starting a new reset replaces any
     * animation still running on the other part.
     */
    private int scrollBack;
    private OnScrollListener scrollListener;
    private IXListViewListener listViewListener;

    private LinearLayout headerView;
    private LinearLayout headerContainer;
    private TextView headerHint;
    private TextView headerTime;
    private ProgressBar headerProgress;
    /**
     * Full pixel height of the header content, taken from its layout; pulling the container beyond
     * it arms a refresh.
     */
    private int headerHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    private LinearLayout footerView;
    private View footerContent;
    private TextView footerHint;
    private ProgressBar footerProgress;
    private boolean enablePullLoad;
    private boolean pullLoading;
    private boolean footerReady = false;
    /**
     * The 50 dp threshold in pixels, e.g. 100 px at density 2.
     */
    private int pullLoadMoreDelta;

    /**
     * Last count reported by onScroll, including the header and footer rows, so totalItemCount - 1
     * is the footer's position.
     */
    private int totalItemCount;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        // The public setOnScrollListener is overridden to only store a caller's listener, so
        // registering through super keeps this view as the real listener.
        super.setOnScrollListener(this);
        pullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * getResources().getDisplayMetrics().density);

        // Header: a container whose height is the pulled distance, showing the bottom of the
        // fixed-height header content.
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new LinearLayout(context);
        headerContainer.setGravity(Gravity.BOTTOM);
        View headerContent = LayoutInflater.from(context).inflate(R.layout.row_ui_xlistview_header, headerContainer, false);
        // Requires the header layout to give its root a fixed height; that value becomes the
        // refresh threshold.
        headerHeight = headerContent.getLayoutParams().height;
        headerContainer.addView(headerContent);
        // The container starts at height 0, so the header is hidden until pulled.
        headerView.addView(headerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        headerHint = headerContent.findViewById(R.id.ui_xlistview_header_hint);
        headerTime = headerContent.findViewById(R.id.ui_xlistview_header_time);
        headerProgress = headerContent.findViewById(R.id.ui_xlistview_header_progressbar);
        // The header is row 0 and not selectable, so getFirstVisiblePosition() == 0 means the top
        // of the list is reached.
        addHeaderView(headerView, null, false);

        // Footer: the content's bottom margin grows while the end is pulled up.
        footerView = new LinearLayout(context);
        footerView.setOrientation(LinearLayout.VERTICAL);
        footerContent = LayoutInflater.from(context).inflate(R.layout.row_ui_xlistview_footer, footerView, false);
        footerView.addView(footerContent);
        footerHint = footerContent.findViewById(R.id.ui_xlistview_footer_hint);
        footerProgress = footerContent.findViewById(R.id.ui_xlistview_footer_progressbar);
        // The footer row exists but its content stays gone until setPullLoadEnable(true).
        setFooterVisible(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, last, so it stays below every row.
        if (!footerReady) {
            // The flag keeps the footer from being added twice when setAdapter is called again.
            footerReady = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // Hidden with INVISIBLE; drags still resize the container but show nothing, and release
        // fires no refresh.
        headerContainer.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the footer (tap or reach it to load more) or hides it.
     */
    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            // Clearing the flag lets the next tap or scroll start a load even if an earlier one
            // was never stopped.
            pullLoading = false;
            setFooterVisible(true);
            setFooterState(STATE_NORMAL);
            // A tap goes through startLoadMore, which ignores it while loading or disabled.
            footerView.setOnClickListener(v -> startLoadMore());
        } else {
            setFooterVisible(false);
            footerView.setOnClickListener(null);
        }
    }

    /**
     * Ends a refresh: the header goes back up.
     */
    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            // pullRefreshing is already false here, so the header animates all the way closed.
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load: the footer can load again.
     */
    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    /**
     * Shows when the list was last refreshed under the header hint; null or empty hides it.
     */
    public void setRefreshTime(String time) {
        if (time == null || time.trim().isEmpty()) {
            headerTime.setText(null);
            headerTime.setVisibility(View.GONE);
        } else {
            headerTime.setText(getContext().getString(R.string.ui_xlistview_header_last_time, time));
            headerTime.setVisibility(View.VISIBLE);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers moves that arrive after a gesture ended without a new ACTION_DOWN, so they start
        // from their own position.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is per event, e.g. a finger moving 90 px down grows the header by 90 /
                // 1.8 = 50 px.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header is checked first, so on a short list where both ends show, a downward
                // pull moves the header.
                if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    // At the top and pulling down, or the header is already out.
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                } else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
                        && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                    // At the end and pulling up.
                    updateFooterHeight(-deltaY / OFFSET_RATIO);
                }
                break;
            default:
                // Any other action, including up and cancel, ends the drag.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh fires only when the header was released taller than its full
                    // height, and only once until stopRefresh.
                    if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerHeight) {
                        pullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (listViewListener != null) {
                            listViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1) {
                    // At density 2 the margin must exceed 100 px, i.e. more than 180 px of finger
                    // travel.
                    if (getFooterBottomMargin() > pullLoadMoreDelta) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The list still gets every event, so normal scrolling and taps keep working during a
        // pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Each frame advances the scroller and applies its value; postInvalidate asks for the next
        // frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLL_BACK_HEADER) {
                setHeaderVisibleHeight(scroller.getCurrY());
            } else {
                setFooterBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling by hand until the footer shows loads the next page once the list stops.
        if (scrollState == SCROLL_STATE_IDLE && enablePullLoad && !pullLoading
                && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() >= getCount() - 1) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored for onTouchEvent's end-of-list checks.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void startLoadMore() {
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        setFooterState(STATE_LOADING);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    private void updateHeaderHeight(float delta) {
        // Casting truncates sub-pixel deltas, and the setter clamps at 0, so pushing up never
        // makes the header negative.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (enablePullRefresh && !pullRefreshing) {
            setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at the top while the header grows.
        setSelection(0);
    }

    /**
     * Slides the header back: fully closed, or to its full height while refreshing.
     */
    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        if (height == 0) {
            return;
        }
        // While refreshing, a header at or below full height stays put; only overshoot is pulled
        // back, e.g. 300 px with headerHeight 200 animates by -100 over 400 ms.
        if (pullRefreshing && height <= headerHeight) {
            return;
        }
        int finalHeight = pullRefreshing ? headerHeight : 0;
        scrollBack = SCROLL_BACK_HEADER;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        int height = getFooterBottomMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            // The hint shows the ready text only once the margin passes the load threshold.
            setFooterState(height > pullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = getFooterBottomMargin();
        if (bottomMargin > 0) {
            scrollBack = SCROLL_BACK_FOOTER;
            // Animates the margin from its current value down to 0.
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    private int getHeaderVisibleHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        // Clamping matters because negative LayoutParams heights are the MATCH_PARENT and
        // WRAP_CONTENT markers.
        lp.height = Math.max(0, height);
        headerContainer.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        // The spinner shows only while loading; the hint text follows the state.
        headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        switch (state) {
            case STATE_READY:
                headerHint.setText(R.string.ui_xlistview_header_hint_ready);
                break;
            case STATE_LOADING:
                headerHint.setText(R.string.ui_xlistview_header_hint_loading);
                break;
            default:
                headerHint.setText(R.string.ui_xlistview_header_hint_normal);
                break;
        }
    }

    private int getFooterBottomMargin() {
        // The cast holds because footerContent was inflated with the LinearLayout footerView as
        // parent, which gives it LinearLayout params.
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = Math.max(0, margin);
        footerContent.setLayoutParams(lp);
    }

    private void setFooterVisible(boolean visible) {
        footerContent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFooterState(int state) {
        footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        // While loading, the spinner replaces the hint; otherwise the hint shows the ready or
        // normal text.
        footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        footerHint.setText(state == STATE_READY ? R.string.ui_xlistview_footer_hint_ready
                : R.string.ui_xlistview_footer_hint_normal);
    }
}
