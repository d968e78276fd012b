/*
 * Stand-in for Cloud Firestore's ListenerRegistration (a remote database service that is not
 * served here).
 */
package com.google.firebase.firestore;

/**
 * Handle of a snapshot listener; remove() stops its events.
 */
public interface ListenerRegistration {

    void remove();
}
