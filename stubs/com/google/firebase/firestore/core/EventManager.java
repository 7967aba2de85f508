/* Stand-in for Firestore's core.EventManager: only its ListenOptions are used (and ignored). */
package com.google.firebase.firestore.core;

public final class EventManager {

    private EventManager() {
    }

    /** Listen options: a/b/c are the metadata-change flags, which the in-memory store ignores. */
    public static final class ListenOptions {
        public boolean a;
        public boolean b;
        public boolean c;
    }
}
