/*
 * Part of the in-memory stand-in for Cloud Firestore: the process-wide document store.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Documents by full path (e.g. "channels_chats/abc/thread/def"), each held as a map of Firestore
 * values, plus the live query listeners that are told about every write in their collection.
 */
final class DocumentStore {

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<LiveQuery> liveQueries = new CopyOnWriteArrayList<>();
    private long autoIdCounter;
    private Handler mainHandler;

    /** A copy of the document's fields, or null when there is no such document. */
    synchronized Map<String, Object> read(String documentPath) {
        Map<String, Object> data = documents.get(documentPath);
        return data == null ? null : ValueMapper.copyMap(data);
    }

    /** Replaces the whole document and tells the listeners of its collection. */
    void write(String documentPath, Map<String, Object> data) {
        synchronized (this) {
            documents.put(documentPath, ValueMapper.copyMap(data));
        }
        String collectionPath = ResourcePath.parent(documentPath);
        for (LiveQuery liveQuery : liveQueries) {
            if (liveQuery.query.collectionPath.equals(collectionPath)) {
                liveQuery.refresh();
            }
        }
    }

    /** The documents directly inside a collection (not those of subcollections), by path. */
    synchronized Map<String, Map<String, Object>> children(String collectionPath) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0) {
                result.put(path, ValueMapper.copyMap(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * A new 20-character document id; ids made later sort after earlier ones, so documents that
     * tie on every ordered field keep the order they were added in.
     */
    synchronized String newAutoId() {
        // Firestore's own auto ids are random, so there a later id need not sort after an earlier
        // one.
        return String.format("%020d", ++autoIdCounter);
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        final LiveQuery liveQuery = new LiveQuery(query, listener);
        liveQueries.add(liveQuery);
        liveQuery.refresh();
        return new ListenerRegistration() {
            @Override
            public void remove() {
                liveQuery.active = false;
                liveQueries.remove(liveQuery);
            }
        };
    }

    synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * One snapshot listener: it gets the query's result when registered and again each time a
     * write changes that result.
     */
    private final class LiveQuery {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;
        private List<Object> lastDelivered;

        LiveQuery(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void refresh() {
            final QuerySnapshot snapshot = query.run();
            List<Object> state = new ArrayList<>();
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                state.add(document.path);
                state.add(document.data);
            }
            synchronized (this) {
                if (lastDelivered != null && lastDelivered.equals(state)) {
                    return;
                }
                lastDelivered = state;
            }
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }
    }
}
