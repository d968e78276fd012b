/*
 * Response wrapper that reads the JSON data object into firebaseToken, the holder of the token
 * string that getFirebaseToken returns.
 */
package com.dalteria.core.dto.authentication;

import com.google.gson.annotations.SerializedName;

public class FirebaseTokenResponse {
    @SerializedName("data")
    private FirebaseToken firebaseToken;

    public FirebaseToken getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(FirebaseToken firebaseToken) {
        this.firebaseToken = firebaseToken;
    }
}
