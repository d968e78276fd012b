/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service that is replaced by a local
 * stand-in here): the token of the signed-in Facebook user.
 */
package com.facebook;

import java.util.Collection;

/**
 * A Facebook access token; the current one is kept for the whole process.
 */
public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    /** The application id and permissions are not kept: nothing reads them. */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions) {
        this.token = accessToken;
        this.userId = userId;
    }

    /** The signed-in user's token, or null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Sets (or with null, clears) the signed-in user's token. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only, whereas the SDK also stores the token so that it survives a
        // restart.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
