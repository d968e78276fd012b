/*
 * Stand-in for Cloud Firestore's FirebaseFirestoreException (a remote database service that is
 * not served here). The in-memory store never fails a listen, so it is only the listener's error
 * parameter type.
 */
package com.google.firebase.firestore;

/**
 * A Firestore error handed to a snapshot listener.
 */
public class FirebaseFirestoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Firestore's constructor also takes an error Code.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
