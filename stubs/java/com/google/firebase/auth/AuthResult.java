/*
 * Stand-in for Firebase Authentication's AuthResult (a sign-in service that is not served here):
 * the result of a sign-in Task.
 */
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
