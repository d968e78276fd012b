/*
 * Stand-in for Twitter Kit's Callback (a discontinued sign-in SDK that is not served here).
 */
package com.twitter.sdk.android.core;

/**
 * The outcome of an SDK call: success with a result, or failure.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
