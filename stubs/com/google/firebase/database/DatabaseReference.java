/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference, in memory: a location that
 * can be written (setValue), navigated (child), given a new push key (push) and given
 * onDisconnect writes (onDisconnect).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.utilities.PushIdGenerator;
import com.google.firebase.database.snapshot.ChildKey;

public class DatabaseReference extends Query {

    DatabaseReference(Repo repo, Path path) {
        super(repo, path, null, null);
    }

    /** The path may contain '/'. */
    public DatabaseReference child(String path) {
        Path p = this.path;
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) p = p.child(ChildKey.fromString(seg));
        }
        return new DatabaseReference(repo, p);
    }

    /** A child at a new time-ordered key made from the database clock. */
    public DatabaseReference push() {
        String pushId = PushIdGenerator.generatePushChildName(repo.getServerTime());
        return new DatabaseReference(repo, path.child(ChildKey.fromString(pushId)));
    }

    /** null (or an empty map) removes the location. */
    public Task<Void> setValue(Object value) {
        return ((Store) repo).write(path.toString(), value);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect((Store) repo, path.toString());
    }

    /** The last path segment, null at the root. */
    public String getKey() {
        String s = path.toString();
        return s.isEmpty() ? null : s.substring(s.lastIndexOf('/') + 1);
    }
}
