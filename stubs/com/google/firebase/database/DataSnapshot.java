/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot, in memory: an immutable copy of a
 * location's value (String, Long, Double, Boolean, or HashMap of children) and its reference b.
 */
package com.google.firebase.database;

import com.google.firebase.database.snapshot.IndexedNode;
import com.google.firebase.database.snapshot.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    public final IndexedNode a;
    public final DatabaseReference b;
    private final Object value;

    DataSnapshot(DatabaseReference b, Object value) {
        this.b = b;
        this.value = value;
        this.a = new IndexedNode(new Node(value));
    }

    /** getValue. */
    public Object d() {
        return value;
    }

    /** child(path): the snapshot of a descendant (value null when absent). */
    public DataSnapshot a(String path) {
        return new DataSnapshot(b.m(path), Store.at(value, path));
    }

    /** getChildren, in key order. */
    public Iterable<DataSnapshot> c() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object k : m.keySet()) keys.add((String) k);
            keys.sort(Store.KEY_ORDER);
            for (String k : keys) out.add(new DataSnapshot(b.m(k), m.get(k)));
        }
        return out;
    }
}
