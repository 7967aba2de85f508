/*
 * Stand-in for the Firebase Realtime Database's Query, in memory: a location (repo, path) plus an
 * optional orderByChild + equalTo filter, with one-time reads and value listeners.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;

public class Query {

    protected final Repo repo;
    protected final Path path;
    final String orderBy;
    final Object equalTo;

    Query(Repo repo, Path path, String orderBy, Object equalTo) {
        this.repo = repo;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /** One callback with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener l) {
        ((Store) repo).listen(this, l, true);
    }

    /** The current value now, then again on every change. */
    public ValueEventListener addValueEventListener(ValueEventListener l) {
        ((Store) repo).listen(this, l, false);
        return l;
    }

    /** Matched by location, filter and listener identity. */
    public void removeEventListener(ValueEventListener l) {
        if (l != null) ((Store) repo).unlisten(this, l);
    }

    public Query orderByChild(String child) {
        return new Query(repo, path, child, equalTo);
    }

    /** Only the children whose ordered-by child equals value. */
    public Query equalTo(String value) {
        return new Query(repo, path, orderBy, value);
    }

    /** Nothing to do in memory. */
    public void keepSynced(boolean keep) {
    }

    /** The current value, in an already completed task. */
    public Task<DataSnapshot> get() {
        return repo.getValue(this);
    }

    /** The location's path. */
    public Path getPath() {
        return path;
    }
}
