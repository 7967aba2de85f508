/* Stand-in for the Firebase Realtime Database's ChildKey, in memory: one path segment. */
package com.google.firebase.database.snapshot;

public final class ChildKey {

    private final String key;

    private ChildKey(String key) {
        this.key = key;
    }

    public static ChildKey fromString(String key) {
        return new ChildKey(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
