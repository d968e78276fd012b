/*
 * Stand-in for Cloud Firestore's QuerySnapshot (a remote database service that is not served
 * here): the documents a query matched in the in-memory store.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * The matched documents, in the query's order.
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    /** A new list on each call, so callers may change it freely. */
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }
}
