/* Stand-in for Firestore's Query: equality filters, ordering and a limit over one collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.util.Executors;
import com.google.firebase.firestore.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Unlike Firestore's Query, equals and hashCode are not overridden in this stub, so two queries
 * built alike compare by identity.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    /** The Firestore instance this query runs against. */
    private final FirebaseFirestore firestore;

    final String collection;
    private final List<FieldPath> filterFields;
    private final List<Object> filterValues;
    private final List<FieldPath> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(FirebaseFirestore firestore, String collection, List<FieldPath> filterFields,
                  List<Object> filterValues, List<FieldPath> orderFields, List<Direction> orderDirections,
                  long limit) {
        this.firestore = firestore;
        this.collection = collection;
        this.filterFields = filterFields;
        this.filterValues = filterValues;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
    }

    private static <T> List<T> plus(List<T> list, T item) {
        List<T> out = new ArrayList<>(list);
        out.add(item);
        return Collections.unmodifiableList(out);
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public Query whereEqualTo(String field, Object value) {
        FieldPath path = FieldPath.fromDotted(field);
        return new Query(firestore, collection, plus(filterFields, path), plus(filterValues, Values.normalize(value)),
                orderFields, orderDirections, limit);
    }

    /** Documents lacking the field are left out. */
    public Query orderBy(FieldPath field, Direction direction) {
        Preconditions.checkNotNull(field, "Provided field path must not be null.");
        Preconditions.checkNotNull(direction, "Provided direction must not be null.");
        return new Query(firestore, collection, filterFields, filterValues, plus(orderFields, field),
                plus(orderDirections, direction), limit);
    }

    public Query limit(long n) {
        if (n <= 0)
            throw new IllegalArgumentException("Invalid Query. Query limit (" + n + ") is invalid. Limit must be positive.");
        return new Query(firestore, collection, filterFields, filterValues, orderFields, orderDirections, n);
    }

    /** The matching documents, read now. */
    public Task<QuerySnapshot> get() {
        // The task is already complete in this stub, while Firestore's get() completes only after
        // the server or cache answers.
        return firestore.getQuery(this);
    }

    /** Listens with the snapshots delivered on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(Executors.DEFAULT_CALLBACK_EXECUTOR, listener);
    }

    /** Snapshots are delivered through the executor. */
    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<QuerySnapshot> listener) {
        Preconditions.checkNotNull(executor, "Provided executor must not be null.");
        Preconditions.checkNotNull(listener, "Provided EventListener must not be null.");
        return firestore.listen(this, executor, listener);
    }

    /** Whether a document's data passes the filters and has every ordered field. */
    boolean matches(Map<String, Object> data) {
        if (data == null) return false;
        for (int i = 0; i < filterFields.size(); i++) {
            Object v = Values.lookup(data, filterFields.get(i).segments);
            if (v == Values.ABSENT || !Values.equal(v, filterValues.get(i))) return false;
        }
        for (FieldPath f : orderFields)
            if (Values.lookup(data, f.segments) == Values.ABSENT) return false;
        return true;
    }

    /** Orders matching documents (given in id order) and applies the limit. */
    List<DocumentSnapshot> arrange(List<DocumentSnapshot> docs) {
        if (!orderFields.isEmpty()) {
            Comparator<DocumentSnapshot> cmp = (x, y) -> {
                for (int i = 0; i < orderFields.size(); i++) {
                    List<String> seg = orderFields.get(i).segments;
                    int c = Values.compare(Values.lookup(x.data, seg), Values.lookup(y.data, seg));
                    if (c != 0) return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
                }
                int c = x.getReference().key.id.compareTo(y.getReference().key.id);
                return orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
            };
            docs.sort(cmp);
        }
        if (limit >= 0 && docs.size() > limit) return new ArrayList<>(docs.subList(0, (int) limit));
        return docs;
    }
}
