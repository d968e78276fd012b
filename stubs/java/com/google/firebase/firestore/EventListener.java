/*
 * Stand-in for Cloud Firestore's EventListener (a remote database service that is not served
 * here).
 */
package com.google.firebase.firestore;

/**
 * Called with each new snapshot, or with an error instead.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
