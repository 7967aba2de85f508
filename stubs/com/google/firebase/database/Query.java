/*
 * Stand-in for the Firebase Realtime Database's Query, in memory: a location (a, b) plus an
 * optional orderByChild(h) + equalTo(e) filter, with one-time reads and value listeners.
 */
package com.google.firebase.database;

import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;

public class Query {

    public final Repo a;
    public final Path b;
    final String orderBy;
    final Object equalTo;

    Query(Repo a, Path b, String orderBy, Object equalTo) {
        this.a = a;
        this.b = b;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /** addListenerForSingleValueEvent: one callback with the current value. */
    public void c(ValueEventListener l) {
        ((Store) a).listen(this, l, true);
    }

    /** addValueEventListener: the current value now, then again on every change. */
    public ValueEventListener d(ValueEventListener l) {
        ((Store) a).listen(this, l, false);
        return l;
    }

    /** removeEventListener: matched by location, filter and listener identity. */
    public void i(ValueEventListener l) {
        if (l != null) ((Store) a).unlisten(this, l);
    }

    /** orderByChild. */
    public Query h(String child) {
        return new Query(a, b, child, equalTo);
    }

    /** equalTo: only the children whose ordered-by child equals value. */
    public Query e(String value) {
        return new Query(a, b, orderBy, value);
    }

    /** keepSynced: nothing to do in memory. */
    public void g(boolean keep) {
    }
}
