/*
 * Holds the token string that UserManagerImpl.getFirebaseToken extracts and emits.
 */
package com.dalteria.core.dto.authentication;

public class FirebaseToken {

    String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
