/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (a remote database service that is not served
 * here): the contents of one document of the in-memory store at the time it was read.
 */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * One document as read; for a document that does not exist, get() and toObject() give null.
 */
public class DocumentSnapshot {

    final FirebaseFirestore firestore;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /**
     * The field's value as stored: String, Long (whole numbers), Double, Boolean, List or Map; null
     * when the field or the document is missing.
     */
    public Object get(String field) {
        if (data == null) {
            return null;
        }
        // A dotted name is a plain key here, not a nested path as in Firestore.
        return ValueMapper.copyValue(data.get(field));
    }

    /** The document as a new instance of the bean class, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return ValueMapper.deserialize(data, valueType);
    }
}
