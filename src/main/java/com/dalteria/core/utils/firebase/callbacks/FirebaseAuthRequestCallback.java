/*
 * Receives the result of a Firebase sign-in: the signed-in user on success, or the exception that
 * stopped it.
 */
package com.dalteria.core.utils.firebase.callbacks;

import com.google.firebase.auth.FirebaseUser;

public interface FirebaseAuthRequestCallback {
    void onLoginSuccess(FirebaseUser firebaseUser);

    void onRequestFailure(Exception e);
}
