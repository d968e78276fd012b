/*
 * Stand-in for Twitter Kit's TwitterAuthConfig (a discontinued sign-in SDK that is not served
 * here): the app's consumer key and secret.
 */
package com.twitter.sdk.android.core;

/**
 * The app's Twitter API credentials.
 */
public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
        this.consumerKey = consumerKey.trim();
        this.consumerSecret = consumerSecret.trim();
    }

    String getConsumerKey() {
        return consumerKey;
    }
}
