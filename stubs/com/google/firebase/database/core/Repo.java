/*
 * Stand-in for the Firebase Realtime Database's Repo, in memory: the handle a Query carries to its
 * database. It gives the database clock (getServerTime) and a one-time read of a query's current
 * value (getValue).
 */
package com.google.firebase.database.core;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;

public abstract class Repo {

    /** The clock the database stamps server times with. */
    public long getServerTime() {
        return System.currentTimeMillis();
    }

    protected Repo() {
    }

    /** get(): the query's current value, in an already completed task. */
    public abstract Task<DataSnapshot> getValue(Query q);
}
