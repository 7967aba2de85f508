/* Stand-in for the Firebase Realtime Database's Node, in memory: a snapshot's value, giving its child count. */
package com.google.firebase.database.snapshot;

import java.util.Map;

public final class Node {

    private final Object value;

    public Node(Object value) {
        this.value = value;
    }

    /** Number of children (0 for a leaf or no value). */
    public int e() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
