/*
 * Stand-in for Firebase Authentication's FirebaseUser (a sign-in service that is not served
 * here): the signed-in user, known by the uid taken from the custom token.
 */
package com.google.firebase.auth;

/**
 * A signed-in Firebase user.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
