/*
 * Stand-in for the Firebase Realtime Database's Path, in memory: a location in the data tree,
 * kept as its segments joined by '/' ("" is the root; toString gives that form).
 */
package com.google.firebase.database.core;

import com.google.firebase.database.snapshot.ChildKey;

public final class Path {

    private final String path;

    /** A path from its '/'-separated form; empty segments are dropped. */
    public Path(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        this.path = sb.toString();
    }

    /** The child path for the given key. */
    public Path child(ChildKey key) {
        return new Path(path.isEmpty() ? key.toString() : path + "/" + key);
    }

    @Override
    public String toString() {
        return path;
    }
}
