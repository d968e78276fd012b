/*
 * Stand-in for Cloud Firestore's FirebaseFirestore (a remote database service that is not served
 * here): a small working in-memory database shared by the whole process, so every screen sees the
 * same collections and documents. Reads and writes complete at once and come back as
 * play-services Tasks; snapshot listeners are called on the main looper.
 */
package com.google.firebase.firestore;

/**
 * Entry point of the in-memory Firestore: hands out collection references on one process-wide
 * store.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final DocumentStore store = new DocumentStore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * @param collectionPath a slash-separated path with an odd number of segments, e.g. "users"
     *                       or "channels_chats/abc/thread"
     */
    public CollectionReference collection(String collectionPath) {
        // The path is not checked here, while Firestore rejects a path with an even number of
        // segments.
        return new CollectionReference(this, collectionPath);
    }
}
