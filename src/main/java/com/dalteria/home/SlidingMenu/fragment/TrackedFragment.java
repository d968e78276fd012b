/*
 * Base fragment that keeps Rx subscriptions in a LifecycleDisposables holder keyed by lifecycle
 * state. Subclasses add to cd(), which returns the container for the current state. onPause and
 * onStop pass the current state to the holder, and onDestroy disposes all of it. cd() relies on
 * onCreate having run first.
 */
package com.dalteria.home.SlidingMenu.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dalteria.core.utils.LifecycleDisposables;

import io.reactivex.disposables.CompositeDisposable;

public abstract class TrackedFragment extends Fragment {
    private LifecycleDisposables disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new LifecycleDisposables();
    }

    @Override
    public void onPause() {
        super.onPause();
        disposables.dispose(getLifecycle().getCurrentState());
    }

    @Override
    public void onStop() {
        super.onStop();
        disposables.dispose(getLifecycle().getCurrentState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.disposeAll();
    }

    protected CompositeDisposable cd() {
        return disposables.get(getLifecycle().getCurrentState());
    }
}
