/*
 * Stand-in for Cloud Firestore (FirebaseFirestore): one in-memory document store per process,
 * guarded by one lock. Reads and writes complete their Task at once; snapshot listeners get their
 * snapshots through the executor they registered with. Collections named in deniedCollections
 * behave as if security rules refused every read and write there.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.mutation.DeleteMutation;
import com.google.firebase.firestore.model.mutation.Mutation;
import com.google.firebase.firestore.model.mutation.SetMutation;
import com.google.firebase.firestore.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Collections whose reads, writes and listens fail with PERMISSION_DENIED. */
    public final Set<String> deniedCollections = ConcurrentHashMap.newKeySet();

    private final Object lock = new Object();
    /** collection -> (document id -> fields), documents kept in id order. */
    private final Map<String, TreeMap<String, Map<String, Object>>> store = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Nothing to do in memory. */
    public Task<Void> enableNetwork() {
        // The task completes at once and nothing changes in this stub, whereas Firestore resumes
        // its network use after disableNetwork.
        return Task.forResult(null);
    }

    public CollectionReference collection(String collection) {
        if (collection == null) throw new NullPointerException("Provided collection path must not be null.");
        if (collection.isEmpty() || collection.contains("/"))
            throw new IllegalArgumentException("Invalid collection path (" + collection + ").");
        return new CollectionReference(this, collection);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    private FirebaseFirestoreException denied(String collection) {
        if (!deniedCollections.contains(collection)) return null;
        Logger.warn("Firestore", "Access to collection " + collection + " denied");
        return new FirebaseFirestoreException("PERMISSION_DENIED");
    }

    // ---- reads (lock held) ----

    private List<DocumentSnapshot> run(Query q) {
        List<DocumentSnapshot> out = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = store.get(q.collection);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                if (q.matches(e.getValue())) out.add(snapshot(q.collection, e.getKey(), e.getValue()));
            }
        }
        return q.arrange(out);
    }

    private DocumentSnapshot snapshot(String collection, String id, Map<String, Object> data) {
        return new DocumentSnapshot(new DocumentReference(new DocumentKey(collection, id), this),
                data == null ? null : Values.normalizeMap(data));
    }

    /**
     * The returned task is already complete in this stub, whereas Firestore completes a read
     * later, once the cache or the server answers.
     */
    Task<QuerySnapshot> getQuery(Query q) {
        FirebaseFirestoreException err = denied(q.collection);
        if (err != null) return Task.forException(err);
        List<DocumentSnapshot> docs;
        synchronized (lock) {
            docs = run(q);
        }
        return Task.forResult(new QuerySnapshot(docs));
    }

    Task<DocumentSnapshot> getDocument(DocumentReference ref) {
        FirebaseFirestoreException err = denied(ref.key.collection);
        if (err != null) return Task.forException(err);
        DocumentSnapshot snap;
        synchronized (lock) {
            TreeMap<String, Map<String, Object>> docs = store.get(ref.key.collection);
            snap = snapshot(ref.key.collection, ref.key.id, docs == null ? null : docs.get(ref.key.id));
        }
        return Task.forResult(snap);
    }

    // ---- writes ----

    /** Applies the mutations together under the lock, then tells the listeners whose results changed. */
    Task<Void> write(List<Mutation> mutations) {
        // Denial is checked before anything is applied, so in this stub no listener ever sees a
        // refused write; Firestore applies writes locally at once, raises events for them, and
        // rolls them back when the server rejects them.
        for (Mutation m : mutations) {
            FirebaseFirestoreException err = denied(m.key.collection);
            if (err != null) return Task.forException(err);
        }
        List<Runnable> deliveries = new ArrayList<>();
        synchronized (lock) {
            Set<String> touched = new HashSet<>();
            for (Mutation m : mutations) touched.add(m.key.collection);
            Map<Registration, List<DocumentSnapshot>> before = new LinkedHashMap<>();
            for (Registration r : registrations) {
                if (r.started && touched.contains(r.query.collection)) before.put(r, run(r.query));
            }
            for (Mutation m : mutations) apply(m);
            for (Map.Entry<Registration, List<DocumentSnapshot>> e : before.entrySet()) {
                Registration r = e.getKey();
                List<DocumentSnapshot> after = run(r.query);
                if (!same(e.getValue(), after)) {
                    QuerySnapshot snap = new QuerySnapshot(after);
                    deliveries.add(() -> r.executor.execute(() -> r.deliver(snap)));
                }
            }
        }
        for (Runnable d : deliveries) d.run();
        return Task.forResult(null);
    }

    private void apply(Mutation m) {
        String collection = m.key.collection;
        TreeMap<String, Map<String, Object>> docs = store.get(collection);
        if (m instanceof DeleteMutation) {
            if (docs != null) docs.remove(m.key.id);
            return;
        }
        if (!(m instanceof SetMutation)) throw new IllegalArgumentException("Unsupported mutation " + m);
        SetMutation set = (SetMutation) m;
        if (docs == null) {
            docs = new TreeMap<>();
            store.put(collection, docs);
        }
        Map<String, Object> current = docs.get(m.key.id);
        Map<String, Object> next;
        if (set.merge && current != null) {
            next = Values.normalizeMap(current);
            Values.merge(next, set.data);
        } else {
            next = Values.normalizeMap(set.data);
        }
        docs.put(m.key.id, next);
    }

    private static boolean same(List<DocumentSnapshot> a, List<DocumentSnapshot> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!a.get(i).sameAs(b.get(i))) return false;
        return true;
    }

    // ---- snapshot listeners ----

    ListenerRegistration listen(Query q, Executor executor, EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(q, executor, listener);
        synchronized (lock) {
            registrations.add(r);
        }
        executor.execute(r::first);
        return r;
    }

    private final class Registration implements ListenerRegistration {
        final Query query;
        final Executor executor;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;
        /** Set (under the lock) once the first snapshot is computed; later writes notify from then on. */
        boolean started;

        Registration(Query query, Executor executor, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.executor = executor;
            this.listener = listener;
        }

        void first() {
            if (!active) return;
            FirebaseFirestoreException err = denied(query.collection);
            if (err != null) {
                remove();
                listener.onEvent(null, err);
                return;
            }
            QuerySnapshot snap;
            synchronized (lock) {
                if (!active) return;
                snap = new QuerySnapshot(run(query));
                started = true;
            }
            listener.onEvent(snap, null);
        }

        void deliver(QuerySnapshot snap) {
            if (active) listener.onEvent(snap, null);
        }

        @Override
        public void remove() {
            active = false;
            synchronized (lock) {
                registrations.remove(this);
            }
        }
    }
}
