/*
 * Stand-in for jfeinstein10's SlidingMenu (a UI library that is not served here): a FrameLayout
 * that holds the screen's content and, over it, a left menu (the "behind" view) that is shown or
 * hidden. It reads no library resources or XML attributes.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Content with a left menu. The menu covers the content but leaves the behind offset of it
 * uncovered; while it shows, the content is dimmed by the fade degree and a tap on the uncovered
 * part closes it. With sliding enabled, a swipe to the right opens it: from anywhere in
 * TOUCHMODE_FULLSCREEN, from the left edge in TOUCHMODE_MARGIN, never in TOUCHMODE_NONE.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final long ANIMATION_MILLIS = 250L;
    private static final int MARGIN_DP = 48;

    /** Draws on the menu's canvas as it opens; percentOpen runs from 0 to 1. */
    public interface CanvasTransformer {
        /**
         * Nothing here calls it, unlike the library, which calls it on each frame of the slide.
         */
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final FrameLayout contentFrame;
    private final View fade;
    private final View shadow;
    private final FrameLayout menuFrame;
    private final int touchSlop;

    private boolean menuShowing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private float behindScrollScale = 0.33f;
    private float fadeDegree = 0.33f;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fade = new View(context);
        fade.setBackgroundColor(Color.BLACK);
        fade.setVisibility(GONE);
        addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadow = new View(context);
        shadow.setVisibility(GONE);
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.START));
        menuFrame = new FrameLayout(context);
        menuFrame.setClickable(true);
        menuFrame.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    /** Sets the content (the "above" view). */
    public void setContent(View view) {
        replace(contentFrame, view);
    }

    /** Sets the menu (the "behind" view). */
    public void setMenu(View view) {
        replace(menuFrame, view);
    }

    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        menuFrame.setVisibility(VISIBLE);
        fade.setVisibility(VISIBLE);
        shadow.setVisibility(shadow.getBackground() != null ? VISIBLE : GONE);
        // The menu slides in over the content in a fixed time; the library moves the content aside
        // and follows the finger.
        float start = -menuWidth() * behindScrollScale;
        menuFrame.setTranslationX(start);
        shadow.setTranslationX(start);
        fade.setAlpha(0f);
        menuFrame.animate().translationX(0f).setDuration(ANIMATION_MILLIS).start();
        shadow.animate().translationX(0f).setDuration(ANIMATION_MILLIS).start();
        fade.animate().alpha(fadeDegree).setDuration(ANIMATION_MILLIS).start();
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        // Closing is immediate with no animation, unlike the library, which slides the menu shut.
        menuFrame.animate().cancel();
        shadow.animate().cancel();
        fade.animate().cancel();
        menuFrame.setVisibility(GONE);
        shadow.setVisibility(GONE);
        fade.setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** One of TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE. */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** How much of the content stays uncovered by the open menu, from a dimension resource. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackground(getContext().getDrawable(resId));
    }

    /** How far the menu travels while opening, as a share of its width (0 = none, 1 = all). */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    /** How dark the content gets under the open menu (0 = not at all, 1 = black). */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        if (menuShowing) {
            fade.setAlpha(degree);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int menuWidth = Math.max(0, width - behindOffset);
        menuFrame.getLayoutParams().width = menuWidth;
        ((LayoutParams) shadow.getLayoutParams()).leftMargin = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // While the menu shows, a touch on the uncovered content belongs to the menu.
                return menuShowing && downX > menuWidth();
            case MotionEvent.ACTION_MOVE:
                if (!menuShowing && canOpenBySwipe(downX)) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    return dx > touchSlop && Math.abs(dx) > Math.abs(dy);
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return menuShowing;
            case MotionEvent.ACTION_MOVE:
                // Any swipe past the slop opens the whole menu; the library tracks the drag and
                // can stop partway.
                if (!menuShowing && canOpenBySwipe(downX) && event.getX() - downX > touchSlop) {
                    showMenu();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (menuShowing && slidingEnabled && downX > menuWidth()
                        && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private boolean canOpenBySwipe(float startX) {
        if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        return touchModeAbove == TOUCHMODE_FULLSCREEN
                || startX <= MARGIN_DP * getResources().getDisplayMetrics().density;
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private static void replace(FrameLayout frame, View view) {
        frame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
