/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service that is replaced by a local
 * stand-in here): the token of the signed-in Facebook user.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A Facebook access token; the current one is kept for the whole process.
 */
public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions) {
        if (accessToken == null || accessToken.isEmpty() || userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("accessToken and userId must not be empty");
        }
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions == null ? new HashSet<String>() : new HashSet<>(permissions));
    }

    /** The signed-in user's token, or null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Sets (or with null, clears) the signed-in user's token. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + " application:" + applicationId + "}";
    }
}
