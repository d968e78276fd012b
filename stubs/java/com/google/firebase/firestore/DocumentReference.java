/*
 * Stand-in for Cloud Firestore's DocumentReference (a remote database service that is not served
 * here): a document of the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A document path; the document itself may or may not exist yet.
 */
public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** A subcollection of this document, e.g. "thread". */
    public CollectionReference collection(String collectionPath) {
        // The path is not checked here, while Firestore rejects a path that names no collection.
        return new CollectionReference(firestore, ResourcePath.child(path, collectionPath));
    }

    /** Overwrites the document with the data (a Map or a bean), creating it if needed. */
    public Task<Void> set(Object data) {
        firestore.store.write(path, ValueMapper.serializeDocument(data));
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore, path, firestore.store.read(path)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
