/*
 * Stand-in for Twitter Kit's Result (a discontinued sign-in SDK that is not served here).
 */
package com.twitter.sdk.android.core;

/**
 * A successful outcome and its data.
 */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
