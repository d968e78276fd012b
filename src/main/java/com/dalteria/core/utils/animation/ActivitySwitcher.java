package com.dalteria.core.utils.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Turns a screen's content around its vertical centre line, like a card: animationOut turns it
 * away (0 to -90 degrees) and then reports, animationIn turns it back in (90 to 0 degrees).
 */
public class ActivitySwitcher {

    /**
     * Milliseconds; the fallback timer below waits 100 ms longer.
     */
    private static final int DURATION = 300;
    /**
     * Camera depth the content moves through while it turns.
     */
    private static final float DEPTH = 400.0f;

    /**
     * Told when the out animation has finished, to start the next screen.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }

    private ActivitySwitcher() {
    }

    public static void animationOut(View container, WindowManager windowManager, AnimationFinishedListener listener) {
        // windowManager is used before the container check, so it must not be null even when the
        // container is. Ends edge-on at -90 degrees, where the content is not seen.
        apply3DRotation(0, -90, false, container, windowManager.getDefaultDisplay(), listener);
    }

    public static void animationIn(View container, WindowManager windowManager) {
        // Starts edge-on at 90 degrees and turns flat; nobody is told when it ends.
        apply3DRotation(90, 0, true, container, windowManager.getDefaultDisplay(), null);
    }

    /**
     * A missing container (the layout has no such view) skips the animation and reports at
     * once, so the caller still goes on.
     */
    private static void apply3DRotation(float fromDegree, float toDegree, boolean reverse, View container,
                                        Display display, final AnimationFinishedListener listener) {
        if (container == null) {
            if (listener != null) {
                listener.onAnimationFinished();
            }
            return;
        }
        // The pivot is the centre of the screen; the view's own size may still be 0 when it has
        // not been laid out yet.
        final float centerX = (container.getWidth() > 0 ? container.getWidth() : display.getWidth()) / 2.0f;
        final float centerY = (container.getHeight() > 0 ? container.getHeight() : display.getHeight()) / 2.0f;

        final Rotate3dAnimation animation = new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, DEPTH, reverse);
        animation.setDuration(DURATION);
        // Keeps the final rotation, so after animationOut the content stays turned away instead of
        // snapping back before the next screen shows.
        animation.setFillAfter(true);
        // The way in slows into place, the way out speeds away.
        animation.setInterpolator(reverse ? new DecelerateInterpolator() : new AccelerateInterpolator());

        if (listener != null) {
            // The timer and onAnimationEnd may both fire; the flag lets the listener run once.
            // Both run on the main thread, so the flag needs no lock.
            final Runnable notifyOnce = new Runnable() {
                private boolean notified;

                @Override
                public void run() {
                    if (!notified) {
                        notified = true;
                        listener.onAnimationFinished();
                    }
                }
            };
            // A view that is not drawn (hidden, or its window not shown) never runs its
            // animation, so the listener is also told shortly after the animation's duration.
            new Handler(Looper.getMainLooper()).postDelayed(notifyOnce, DURATION + 100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notifyOnce.run();
                }
            });
        }
        // Drops any earlier animation, including a kept out rotation, before the new one starts.
        container.clearAnimation();
        container.startAnimation(animation);
    }
}
