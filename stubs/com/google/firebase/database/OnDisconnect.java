/*
 * Stand-in for the Firebase Realtime Database's OnDisconnect, in memory: writes kept by the
 * database and run when this client goes offline (FirebaseDatabase.goOffline()).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class OnDisconnect {

    private final Store store;
    private final String path;

    OnDisconnect(Store store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        store.addOnDisconnect(path, value);
        return Task.forResult(null);
    }

    /** Drops the writes registered at or under this location. */
    public Task<Void> cancel() {
        store.cancelOnDisconnect(path);
        return Task.forResult(null);
    }
}
