/*
 * Stand-in for Twitter Kit's TwitterException (a discontinued sign-in SDK that is not served
 * here).
 */
package com.twitter.sdk.android.core;

/**
 * An error of the Twitter SDK.
 */
public class TwitterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
