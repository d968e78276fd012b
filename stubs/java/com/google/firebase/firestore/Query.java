/*
 * Stand-in for Cloud Firestore's Query (a remote database service that is not served here): a
 * query over one collection of the in-memory store, with equality and greater-than filters,
 * ordering, a limit and a start-after cursor, read once with get() or watched with a snapshot
 * listener.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An immutable query; each refinement returns a new Query. As in Firestore, results come ordered
 * by the orderBy fields (or by the inequality field when there is no orderBy), then by document
 * id, and a document lacking a filtered or ordered field is left out.
 */
public class Query {

    /** The direction of an orderBy. */
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<Filter>(), new ArrayList<Order>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(new Filter(field, false, ValueMapper.serialize(value)));
    }

    public Query whereGreaterThan(String field, Object value) {
        return withFilter(new Filter(field, true, ValueMapper.serialize(value)));
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, newOrders, limit, startAfter);
    }

    /**
     * This stub accepts any limit: 0 gives an empty result, and a negative value means no limit
     * (the constructor's default is -1). Firestore instead throws IllegalArgumentException for a
     * limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    /**
     * Firestore throws IllegalArgumentException when given a snapshot of a document that does not
     * exist. This stub stores any snapshot unchecked, and the snapshot is only used when run()
     * compares documents against it.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, collectionPath, filters, orders, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /**
     * The listener gets the current result on the main looper right away, then again each time a
     * write to this collection changes the result, until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.store.listen(this, listener);
    }

    QuerySnapshot run() {
        Map<String, Map<String, Object>> candidates = firestore.store.children(collectionPath);
        final List<Order> effectiveOrders = effectiveOrders();
        List<DocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : candidates.entrySet()) {
            if (matches(entry.getValue(), effectiveOrders)) {
                matches.add(new DocumentSnapshot(firestore, entry.getKey(), entry.getValue()));
            }
        }
        Comparator<DocumentSnapshot> comparator = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot left, DocumentSnapshot right) {
                return compareDocuments(left, right, effectiveOrders);
            }
        };
        Collections.sort(matches, comparator);
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot document : matches) {
            if (startAfter != null && comparator.compare(document, startAfter) <= 0) {
                continue;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(document);
        }
        return new QuerySnapshot(result);
    }

    private Query withFilter(Filter filter) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(filter);
        return new Query(firestore, collectionPath, newFilters, orders, limit, startAfter);
    }

    private String inequalityField() {
        for (Filter filter : filters) {
            if (filter.greaterThan) {
                return filter.field;
            }
        }
        return null;
    }

    private List<Order> effectiveOrders() {
        List<Order> result = new ArrayList<>(orders);
        String inequality = inequalityField();
        if (result.isEmpty() && inequality != null) {
            result.add(new Order(inequality, Direction.ASCENDING));
        }
        return result;
    }

    private boolean matches(Map<String, Object> data, List<Order> effectiveOrders) {
        for (Filter filter : filters) {
            Object value = data.get(filter.field);
            if (!data.containsKey(filter.field) || ValueMapper.typeRank(value) != ValueMapper.typeRank(filter.value)) {
                return false;
            }
            int comparison = ValueMapper.compare(value, filter.value);
            if (filter.greaterThan ? comparison <= 0 : comparison != 0) {
                return false;
            }
        }
        for (Order order : effectiveOrders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        return true;
    }

    private static int compareDocuments(DocumentSnapshot left, DocumentSnapshot right, List<Order> effectiveOrders) {
        Direction last = Direction.ASCENDING;
        for (Order order : effectiveOrders) {
            int c = ValueMapper.compare(left.data.get(order.field), right.data.get(order.field));
            if (c != 0) {
                return order.direction == Direction.DESCENDING ? -c : c;
            }
            last = order.direction;
        }
        int byId = ResourcePath.lastSegment(left.path).compareTo(ResourcePath.lastSegment(right.path));
        return last == Direction.DESCENDING ? -byId : byId;
    }

    private static final class Filter {
        final String field;
        final boolean greaterThan;
        final Object value;

        Filter(String field, boolean greaterThan, Object value) {
            this.field = field;
            this.greaterThan = greaterThan;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }
}
