package com.dalteria.core.utils;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: a FragmentActivity (framework action bar, support fragments) whose
 * Rx subscriptions, added to cd(), are disposed when the screen is destroyed.
 */
public abstract class BaseActivity extends FragmentActivity {

    private CompositeDisposable compositeDisposable;

    /**
     * The container for this screen's subscriptions; created on first use, so it can be called
     * from any lifecycle method.
     */
    protected CompositeDisposable cd() {
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        return compositeDisposable;
    }

    @Override
    protected void onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
        super.onDestroy();
    }
}
