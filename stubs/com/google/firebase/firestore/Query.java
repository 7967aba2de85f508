/* Stand-in for Firestore's Query: equality filters, ordering and a limit over one collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.core.EventManager;
import com.google.firebase.firestore.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    /** The Firestore instance this query runs against. */
    public final FirebaseFirestore b;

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
        this.b = firestore;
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

    /** whereEqualTo(field, value); note the value comes first. */
    public Query h(Object value, String field) {
        FieldPath path = FieldPath.fromDotted(field);
        return new Query(b, collection, plus(filterFields, path), plus(filterValues, Values.normalize(value)),
                orderFields, orderDirections, limit);
    }

    /** orderBy(field, direction); documents lacking the field are left out. */
    public Query d(FieldPath field, Direction direction) {
        Preconditions.a(field, "Provided field path must not be null.");
        Preconditions.a(direction, "Provided direction must not be null.");
        return new Query(b, collection, filterFields, filterValues, plus(orderFields, field),
                plus(orderDirections, direction), limit);
    }

    /** limit(n). */
    public Query c(long n) {
        if (n <= 0)
            throw new IllegalArgumentException("Invalid Query. Query limit (" + n + ") is invalid. Limit must be positive.");
        return new Query(b, collection, filterFields, filterValues, orderFields, orderDirections, n);
    }

    /** get(): the matching documents, read now. */
    public Task<QuerySnapshot> b() {
        return b.getQuery(this);
    }

    /** addSnapshotListener(executor, options, listener). */
    public ListenerRegistration a(Executor executor, EventManager.ListenOptions options,
                                  EventListener<QuerySnapshot> listener) {
        Preconditions.a(executor, "Provided executor must not be null.");
        Preconditions.a(options, "Provided options value must not be null.");
        Preconditions.a(listener, "Provided EventListener must not be null.");
        return b.listen(this, executor, listener);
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
                int c = x.f().a.id.compareTo(y.f().a.id);
                return orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
            };
            docs.sort(cmp);
        }
        if (limit >= 0 && docs.size() > limit) return new ArrayList<>(docs.subList(0, (int) limit));
        return docs;
    }
}
