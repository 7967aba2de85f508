/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot, in memory: an immutable copy of a
 * location's value (String, Long, Double, Boolean, or HashMap of children) and its reference.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The last path segment, null at the root. */
    public String getKey() {
        return ref.getKey();
    }

    /** The snapshot of a descendant (value null when absent). */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Store.at(value, path));
    }

    /** In key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object k : m.keySet()) keys.add((String) k);
            keys.sort(Store.KEY_ORDER);
            for (String k : keys) out.add(new DataSnapshot(ref.child(k), m.get(k)));
        }
        return out;
    }

    /** Number of children (0 for a leaf or no value). */
    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
