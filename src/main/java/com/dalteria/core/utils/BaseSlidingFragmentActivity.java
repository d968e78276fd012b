package com.dalteria.core.utils;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the main screen: a SlidingFragmentActivity (side menu behind the content) whose Rx
 * subscriptions, added to cd(), are disposed when the screen is destroyed.
 */
public abstract class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    private CompositeDisposable compositeDisposable;

    /**
     * The container for this screen's subscriptions; created on first use.
     */
    protected CompositeDisposable cd() {
        // A disposed container disposes anything added to it at once, so it is replaced rather
        // than reused.
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    @Override
    protected void onDestroy() {
        // Every subscription of the screen stops before the framework tears it down. Nulling the
        // field lets cd() start over.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        super.onDestroy();
    }
}
