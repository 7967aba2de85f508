/*
 * Stand-in for the Firebase Realtime Database's FirebaseDatabase, in memory: one data tree per
 * URL, shared in the process. Paths in deniedPaths refuse writes at or under them, as the
 * server's security rules would.
 */
package com.google.firebase.database;

import com.google.firebase.database.core.Path;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static FirebaseDatabase defaultInstance;
    private static final Map<String, FirebaseDatabase> byUrl = new HashMap<>();

    /** Writes at or under these paths (e.g. "room1/sd") fail with "Permission denied". */
    public final Set<String> deniedPaths = ConcurrentHashMap.newKeySet();

    private final Store store = new Store(this);
    private volatile boolean online = true;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (defaultInstance == null) defaultInstance = new FirebaseDatabase();
        return defaultInstance;
    }

    /** The instance for the given URL. */
    public static synchronized FirebaseDatabase getInstance(String url) {
        return byUrl.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    /** The root reference. */
    public DatabaseReference getReference() {
        return new DatabaseReference(store, new Path(""));
    }

    public void goOnline() {
        online = true;
    }

    /** The server runs this client's onDisconnect writes. */
    public void goOffline() {
        online = false;
        store.runOnDisconnect();
    }

    /** Nothing to do in memory. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }
}
