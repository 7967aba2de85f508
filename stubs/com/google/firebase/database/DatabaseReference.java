/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference, in memory: a location that
 * can be written (p), navigated (m / child) and given onDisconnect writes (o).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.snapshot.ChildKey;

public class DatabaseReference extends Query {

    public DatabaseReference(Repo a, Path b) {
        super(a, b, null, null);
    }

    /** child(path); the path may contain '/'. */
    public DatabaseReference m(String path) {
        Path p = b;
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) p = p.f(ChildKey.b(seg));
        }
        return new DatabaseReference(a, p);
    }

    public DatabaseReference child(String path) {
        return m(path);
    }

    /** setValue: null (or an empty map) removes the location. */
    public Task<Void> p(Object value) {
        return ((Store) a).write(b.toString(), value);
    }

    public OnDisconnect o() {
        return new OnDisconnect((Store) a, b.toString());
    }

    /** getKey: the last path segment, null at the root. */
    public String n() {
        String s = b.toString();
        return s.isEmpty() ? null : s.substring(s.lastIndexOf('/') + 1);
    }
}
