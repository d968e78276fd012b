/*
 * Part of the in-memory stand-in for Cloud Firestore: path checks for collections and documents.
 */
package com.google.firebase.firestore;

/**
 * Validates and joins slash-separated Firestore paths. A collection path has an odd number of
 * segments, a document path an even number.
 */
final class ResourcePath {

    private ResourcePath() {
    }

    static String collection(String path) {
        String[] segments = segments(path);
        if (segments.length % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but "
                    + path + " has " + segments.length);
        }
        return path;
    }

    static String document(String path) {
        String[] segments = segments(path);
        if (segments.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                    + path + " has " + segments.length);
        }
        return path;
    }

    static String child(String parent, String child) {
        if (child == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        return parent + "/" + child;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static String[] segments(String path) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not be empty, begin with '/', end with '/', or contain '//'.");
        }
        return path.split("/");
    }
}
