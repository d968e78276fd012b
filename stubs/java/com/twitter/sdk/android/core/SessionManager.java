/*
 * Stand-in for Twitter Kit's SessionManager (a discontinued sign-in SDK that is not served here).
 */
package com.twitter.sdk.android.core;

/**
 * Keeps the signed-in session.
 */
public interface SessionManager<T> {

    /** The signed-in session, or null. */
    T getActiveSession();

    void setActiveSession(T session);

    void clearActiveSession();
}
