/* Stand-in for Firestore's WriteBatch: writes collected and then applied atomically on commit. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.model.mutation.Mutation;
import com.google.firebase.firestore.model.mutation.SetMutation;
import com.google.firebase.firestore.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    /** The Firestore instance the batch writes to. */
    public final FirebaseFirestore a;
    /** The pending writes, applied in order. */
    public final List<Mutation> b = new ArrayList<>();
    /** Whether commit has been called. */
    public boolean c;

    WriteBatch(FirebaseFirestore firestore) {
        this.a = firestore;
    }

    /** set(ref, data, options). */
    public WriteBatch b(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        Preconditions.a(ref, "Provided DocumentReference must not be null.");
        Preconditions.a(data, "Provided data must not be null.");
        if (ref.b != a)
            throw new IllegalArgumentException("Provided document reference is from a different Cloud Firestore instance.");
        if (c)
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        b.add(new SetMutation(ref.a, Values.normalizeMap(data), options == SetOptions.b));
        return this;
    }

    /** commit(): applies every write at once, or none if one is denied. */
    public Task<Void> a() {
        if (c)
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        c = true;
        return a.write(new ArrayList<>(b));
    }
}
