/*
 * Stand-in for the Firebase Realtime Database's Repo, in memory: the handle a Query carries to its
 * database. It gives the database clock (b) and a one-time read of a query's current value (p).
 */
package com.google.firebase.database.core;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;

public abstract class Repo {

    /** The clock the database stamps server times with. */
    public static class Clock {
        public long millis() {
            return System.currentTimeMillis();
        }
    }

    public final Clock b = new Clock();

    protected Repo() {
    }

    /** get(): the query's current value, in an already completed task. */
    public abstract Task<DataSnapshot> p(Query q);
}
