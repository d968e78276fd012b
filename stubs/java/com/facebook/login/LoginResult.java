/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service that is replaced by a local
 * stand-in here).
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A successful login and its new token.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
