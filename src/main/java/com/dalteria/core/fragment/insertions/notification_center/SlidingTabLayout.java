/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager attaches a page-change listener
 * and builds one TextView per adapter page inside an inner LinearLayout, which draws the selection
 * bar itself in onDraw. While the pager moves, the listener passes the page index and fractional
 * offset to that strip, which interpolates the bar's edges and colour between the current tab and
 * the next. The listener also scrolls the row so the tab stays in view. setDistributeEvenly and
 * the colour setters may be called before or after setViewPager; setDistributeEvenly rebuilds the
 * tabs only when a pager is already set.
 */
package com.dalteria.core.fragment.insertions.notification_center;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager (titled with the adapter's page titles), with a
 * coloured bar under the selected tab that follows the pager while it is swiped. A tap on a tab
 * shows its page. The row scrolls sideways when the tabs do not fit, unless they are spread
 * evenly over the width.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Picks the indicator colour of each tab.
     */
    public interface TabColorizer {
        /**
         * Called with the index of the tab whose bar is being drawn, or the tab after it while
         * blending. The result is an ARGB colour int.
         */
        int getIndicatorColor(int position);
    }

    /**
     * These sizes are in dp and become pixels by multiplying with the display density. The text
     * size is in sp and goes to setTextSize unconverted.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 14;

    /**
     * The pixel form of TITLE_OFFSET_DIPS, fixed at construction and truncated to an int. For
     * example, 24 dp at density 2.0 gives 48 px.
     */
    private final int titleOffset;
    private boolean distributeEvenly;
    /**
     * Null until setViewPager is called. populateTabStrip dereferences it, so every caller checks
     * it first.
     */
    private ViewPager viewPager;
    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width. Weight-based even distribution needs
        // that width to share out.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        // The strip is the only child, since a HorizontalScrollView holds a single child.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * With true, every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        // Before a pager is set there are no tabs yet. The flag is read later, when setViewPager
        // builds them.
        if (viewPager != null) {
            populateTabStrip();
        }
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * The indicator colours, repeated over the tabs (one colour for all tabs when one is given).
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Rebuilds every tab from scratch, so it must run again if the adapter's page count or titles
     * change. With no adapter the strip stays empty.
     */
    private void populateTabStrip() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createDefaultTabView(getContext());
            if (distributeEvenly) {
                // Width 0 with weight 1 makes LinearLayout split the strip equally. For example,
                // three tabs on a 1080 px strip get 360 px each.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tabView.setLayoutParams(lp);
            }
            CharSequence title = adapter.getPageTitle(i);
            tabView.setText(title != null ? title : "");
            // Copied into a final local so that each anonymous click listener keeps its own tab's
            // index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Places the bar and the title colours on the current page at once, without waiting for a
        // scroll event.
        int current = viewPager.getCurrentItem();
        tabStrip.onViewPagerPageChanged(current, 0f);
        updateSelectedTitle(current);
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        textView.setSingleLine(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Marks exactly one tab as selected and black and all the others grey. A position outside the
     * range leaves every tab grey.
     */
    private void updateSelectedTitle(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
            ((TextView) tabStrip.getChildAt(i)).setTextColor(i == position ? Color.BLACK : Color.GRAY);
        }
    }

    /**
     * Scrolls so the tab's left edge, plus a pixel offset for a partly swiped page, lines up with
     * the view's left. An index outside the tabs is ignored.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: tab 2 at left 400 px, a swipe offset of 50 px and a 48 px title offset give
            // 400 + 50 - 48 = 402. The first tab at rest scrolls to its own left.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Leaves part of the previous tab showing, so the user sees there is more.
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state passed to onPageScrollStateChanged. It starts at 0, the value of
         * SCROLL_STATE_IDLE.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Moves the scroll target by the same fraction of the current tab's width that the
            // pager has swiped. For example, 0.25 of a 200 px tab adds 50 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled is already moving the bar, so the bar and
            // scroll position are set here only when the pager is idle. The title colours are
            // updated in either case.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            updateSelectedTitle(position);
        }
    }

    /**
     * The tabs' row; draws a thin line under all tabs and the thick indicator under the selected
     * one, sliding towards the next tab as the pager moves.
     */
    private static class SlidingTabStrip extends LinearLayout {

        private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
        private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int BOTTOM_BORDER_COLOR = 0x26000000;

        private final int bottomBorderThickness;
        private final Paint bottomBorderPaint;
        private final int selectedIndicatorThickness;
        private final Paint selectedIndicatorPaint;

        /**
         * The page index and the fraction (0 to 1) towards the next page, as last given to
         * onViewPagerPageChanged. onDraw reads both.
         */
        private int selectedPosition;
        private float selectionOffset;
        private TabColorizer customTabColorizer;
        /**
         * Used whenever no custom colorizer is set. It starts with the single default colour.
         */
        private final SimpleTabColorizer defaultTabColorizer;

        SlidingTabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this the bar and the border line
            // would not be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            defaultTabColorizer = new SimpleTabColorizer();
            defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
            bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
            bottomBorderPaint = new Paint();
            bottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);
            selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
            selectedIndicatorPaint = new Paint();
        }

        void setCustomTabColorizer(TabColorizer customTabColorizer) {
            this.customTabColorizer = customTabColorizer;
            invalidate();
        }

        void setSelectedIndicatorColors(int... colors) {
            // Setting colours clears any custom colorizer, so whichever of the two setters is
            // called last decides the colours.
            customTabColorizer = null;
            defaultTabColorizer.setIndicatorColors(colors);
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();
            final TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

            // The bar is drawn only when the stored position has a tab. The border line below is
            // drawn in every case.
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = tabColorizer.getIndicatorColor(selectedPosition);

                if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
                    int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                    if (color != nextColor) {
                        // Blends only when the two colours differ. At an offset of 0.25 the result
                        // is a quarter of the next colour and three quarters of the current one.
                        color = blendColors(nextColor, color, selectionOffset);
                    }
                    View nextTitle = getChildAt(selectedPosition + 1);
                    // A linear interpolation of the edges. At offset 0.5 between a tab spanning
                    // 0–200 and a next tab spanning 200–360, the bar spans 100–280.
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
                }

                selectedIndicatorPaint.setColor(color);
                canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
            }
            canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
        }

        /**
         * Mixes each RGB channel with weight ratio for color1 and 1 - ratio for color2, dropping
         * alpha, so Color.rgb returns an opaque colour. For example, red channels of 255 and 0 at
         * ratio 0.25 give 63 after truncation.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            return Color.rgb((int) r, (int) g, (int) b);
        }

        private static class SimpleTabColorizer implements TabColorizer {
            private int[] indicatorColors;

            @Override
            public final int getIndicatorColor(int position) {
                // Cycles through the colours. With two colours, tab 3 gets index 3 % 2 = 1.
                return indicatorColors[position % indicatorColors.length];
            }

            void setIndicatorColors(int... colors) {
                // Null or empty input falls back to the default colour, so the modulo above never
                // divides by zero.
                indicatorColors = colors != null && colors.length > 0 ? colors : new int[]{DEFAULT_SELECTED_INDICATOR_COLOR};
            }
        }
    }
}
