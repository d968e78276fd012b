/*
 * Stand-in for Cloud Firestore's CollectionReference (a remote database service that is not
 * served here): a collection of the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A collection: a query over all its documents, and the place to name or add a document.
 */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    /**
     * The path is not checked here, while Firestore rejects a path that names no document.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, ResourcePath.child(collectionPath, documentPath));
    }

    /** Stores the data (a Map or a bean) as a new document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document(firestore.store.newAutoId());
        firestore.store.write(reference.path, ValueMapper.serializeDocument(data));
        return Tasks.forResult(reference);
    }
}
