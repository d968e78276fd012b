/*
 * Stand-in for the Facebook SDK's GraphRequestAsyncTask (a sign-in service that is replaced by a
 * local stand-in here): the handle of a running Graph request.
 */
package com.facebook;

/**
 * A Graph request running in the background; its callback runs on the main looper.
 */
public class GraphRequestAsyncTask {

    private final GraphRequest request;

    GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return "{GraphRequestAsyncTask: request: " + request + "}";
    }
}
