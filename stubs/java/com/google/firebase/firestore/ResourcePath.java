/*
 * Part of the in-memory stand-in for Cloud Firestore: joins and splits slash-separated paths.
 */
package com.google.firebase.firestore;

/**
 * A collection path has an odd number of segments, a document path an even number.
 */
final class ResourcePath {

    private ResourcePath() {
    }

    static String child(String parent, String child) {
        return parent + "/" + child;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
