/*
 * Stand-in for Twitter Kit's TwitterSession (a discontinued sign-in SDK that is not served here):
 * a signed-in Twitter user.
 */
package com.twitter.sdk.android.core;

/**
 * A signed-in user: OAuth token, user id and screen name.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        if (authToken == null) {
            throw new IllegalArgumentException("AuthToken must not be null.");
        }
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
