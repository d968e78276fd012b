package com.dalteria.core.utils;

import androidx.lifecycle.Lifecycle;

import java.util.EnumMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Rx subscriptions grouped by the lifecycle state in which they were added. Leaving a state
 * clears the groups of the states above it, so work started while resumed stops on pause and work
 * started while started stops on stop.
 */
public class LifecycleDisposables {

    /**
     * An EnumMap iterates in enum order, from DESTROYED up to RESUMED.
     */
    private final Map<Lifecycle.State, CompositeDisposable> disposables = new EnumMap<>(Lifecycle.State.class);

    /**
     * The group for subscriptions added in the given state.
     */
    public synchronized CompositeDisposable get(Lifecycle.State state) {
        CompositeDisposable compositeDisposable = disposables.get(state);
        // A group disposed elsewhere is replaced, because a disposed CompositeDisposable disposes
        // anything added to it at once.
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
            disposables.put(state, compositeDisposable);
        }
        return compositeDisposable;
    }

    /**
     * Clears the groups of every state higher than the given one (the states being left); they
     * stay usable for later subscriptions.
     */
    public synchronized void dispose(Lifecycle.State state) {
        for (Map.Entry<Lifecycle.State, CompositeDisposable> entry : disposables.entrySet()) {
            // compareTo follows declaration order. dispose(STARTED) clears only RESUMED, while
            // dispose(CREATED) clears STARTED and RESUMED.
            if (entry.getKey().compareTo(state) > 0) {
                entry.getValue().clear();
            }
        }
    }

    public synchronized void disposeAll() {
        for (CompositeDisposable compositeDisposable : disposables.values()) {
            // Unlike clear(), dispose() ends the group for good. The map is emptied so get()
            // creates new groups.
            compositeDisposable.dispose();
        }
        disposables.clear();
    }
}
