/*
 * Stand-in for the Firebase Realtime Database's data store, in memory: the data tree of one
 * FirebaseDatabase, its value listeners and its pending onDisconnect writes. Writes apply at once
 * under the database's lock; listener callbacks are posted to the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Store extends Repo {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Firebase's key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (x, y) -> {
        Integer ix = asInt(x), iy = asInt(y);
        if (ix != null && iy != null) return ix.compareTo(iy);
        if (ix != null) return -1;
        if (iy != null) return 1;
        return x.compareTo(y);
    };

    /** One registered listener; last is the value it was last given (or is about to be). */
    private static final class Reg {
        final String path;
        final String orderBy;
        final Object equalTo;
        final ValueEventListener listener;
        final boolean once;
        Object last;
        boolean active = true;

        Reg(Query q, ValueEventListener listener, boolean once) {
            this.path = q.path.toString();
            this.orderBy = q.orderBy;
            this.equalTo = q.equalTo;
            this.listener = listener;
            this.once = once;
        }
    }

    private final FirebaseDatabase db;
    /** null, a leaf value, or a HashMap of non-null children. */
    private Object root;
    private final List<Reg> regs = new ArrayList<>();
    /** Pending onDisconnect writes: {path, normalized value (server times not yet filled)}. */
    private final List<Object[]> onDisconnect = new ArrayList<>();

    Store(FirebaseDatabase db) {
        this.db = db;
    }

    @Override
    public Task<DataSnapshot> getValue(Query q) {
        // The task has already completed from the in-memory tree, whereas the real get() can wait
        // for the server.
        synchronized (db) {
            return Task.forResult(new DataSnapshot(new DatabaseReference(this, q.path),
                    read(q.path.toString(), q.orderBy, q.equalTo)));
        }
    }

    Task<Void> write(String path, Object value) {
        synchronized (db) {
            for (String d : db.deniedPaths) {
                String nd = new Path(d).toString();
                if (nd.isEmpty() || path.equals(nd) || path.startsWith(nd + "/")) {
                    // A denied write fails at once and leaves the tree and listeners unchanged,
                    // unlike the real client, which shows the write locally first and reverts it
                    // when the server refuses.
                    return Task.forException(new DatabaseException("Permission denied"));
                }
            }
            Object v = normalize(value, getServerTime());
            root = setAt(root, segments(path), 0, v);
            for (Reg r : new ArrayList<>(regs)) {
                if (r.once || !r.active || !related(r.path, path)) continue;
                Object now = read(r.path, r.orderBy, r.equalTo);
                if (!Objects.equals(now, r.last)) {
                    r.last = now;
                    deliver(r, now);
                }
            }
        }
        // Succeeds at once, whereas the real task completes only when the server acknowledges the
        // write.
        return Task.forResult(null);
    }

    void listen(Query q, ValueEventListener l, boolean once) {
        synchronized (db) {
            Reg r = new Reg(q, l, once);
            r.last = read(r.path, r.orderBy, r.equalTo);
            regs.add(r);
            deliver(r, r.last);
        }
    }

    void unlisten(Query q, ValueEventListener l) {
        synchronized (db) {
            String path = q.path.toString();
            for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
                Reg r = it.next();
                if (r.listener == l && r.path.equals(path) && Objects.equals(r.orderBy, q.orderBy)
                        && Objects.equals(r.equalTo, q.equalTo)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    void addOnDisconnect(String path, Object value) {
        Object v = normalize(value, null);
        synchronized (db) {
            onDisconnect.add(new Object[]{path, v});
        }
    }

    void cancelOnDisconnect(String path) {
        synchronized (db) {
            onDisconnect.removeIf(w -> path.isEmpty() || w[0].equals(path)
                    || ((String) w[0]).startsWith(path + "/"));
        }
    }

    /**
     * The queued writes run only when goOffline calls this, and they pass through write, so
     * deniedPaths can still refuse them at that point; the real server runs them when the client's
     * connection drops.
     */
    void runOnDisconnect() {
        List<Object[]> run;
        synchronized (db) {
            run = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Object[] w : run) write((String) w[0], w[1]);
    }

    private void deliver(final Reg r, Object value) {
        final DataSnapshot s = new DataSnapshot(new DatabaseReference(this, new Path(r.path)), value);
        MAIN.post(() -> {
            synchronized (db) {
                if (!r.active) return;
                if (r.once) {
                    r.active = false;
                    regs.remove(r);
                }
            }
            r.listener.onDataChange(s);
        });
    }

    /** A copy of the value at path, filtered by orderByChild/equalTo when both are given. */
    private Object read(String path, String orderBy, Object equalTo) {
        Object node = at(root, path);
        if (orderBy == null || equalTo == null) return copy(node);
        if (!(node instanceof Map)) return null;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            if (same(at(e.getValue(), orderBy), equalTo)) out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out.isEmpty() ? null : out;
    }

    /** The value under node at the '/'-separated path, or null. */
    static Object at(Object node, String path) {
        for (String seg : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    private static boolean same(Object v, Object wanted) {
        if (v instanceof Number && wanted instanceof Number) {
            if (v instanceof Long && wanted instanceof Long) return v.equals(wanted);
            return ((Number) v).doubleValue() == ((Number) wanted).doubleValue();
        }
        return v != null && v.equals(wanted);
    }

    /** Sets (or with null removes) the value at segs[i..] under node; returns node's new value. */
    private static Object setAt(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        if (!(node instanceof Map)) {
            if (value == null) return node;
            node = new HashMap<String, Object>();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) node;
        Object child = setAt(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    /**
     * The stored form of a written value: numbers as Long (or Double when not whole), maps and
     * lists as HashMaps without empty children, ServerValue.TIMESTAMP as now (kept as is when now
     * is null).
     */
    private static Object normalize(Object v, Long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
            return d;
        }
        HashMap<String, Object> out = new HashMap<>();
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now == null ? ServerValue.TIMESTAMP : now;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object c = normalize(e.getValue(), now);
                if (c != null) out.put(String.valueOf(e.getKey()), c);
            }
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) {
                Object c = normalize(l.get(i), now);
                if (c != null) out.put(String.valueOf(i), c);
            }
        } else {
            throw new DatabaseException("Unsupported value type: " + v.getClass().getName());
        }
        return out.isEmpty() ? null : out;
    }

    private static String[] segments(String path) {
        String p = new Path(path).toString();
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    /** Whether a change at one path can change the value at the other. */
    private static boolean related(String x, String y) {
        return x.isEmpty() || y.isEmpty() || x.equals(y) || x.startsWith(y + "/") || y.startsWith(x + "/");
    }

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})") || s.equals("-0")) return null;
        long n = Long.parseLong(s);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }
}
