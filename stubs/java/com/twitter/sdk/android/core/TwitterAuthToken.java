/*
 * Stand-in for Twitter Kit's TwitterAuthToken (a discontinued sign-in SDK that is not served
 * here): an OAuth 1.0a token and secret.
 */
package com.twitter.sdk.android.core;

/**
 * The user's OAuth token and secret.
 */
public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public String toString() {
        return "token=" + token + ",secret=" + secret;
    }
}
