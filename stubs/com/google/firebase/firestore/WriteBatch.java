/* Stand-in for Firestore's WriteBatch: writes collected and then applied atomically on commit. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.model.mutation.DeleteMutation;
import com.google.firebase.firestore.model.mutation.Mutation;
import com.google.firebase.firestore.model.mutation.SetMutation;
import com.google.firebase.firestore.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    /** The Firestore instance the batch writes to. */
    private final FirebaseFirestore firestore;
    /** The pending writes, applied in order. */
    private final List<Mutation> mutations = new ArrayList<>();
    /** Whether commit has been called. */
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        Preconditions.checkNotNull(ref, "Provided DocumentReference must not be null.");
        Preconditions.checkNotNull(data, "Provided data must not be null.");
        if (ref.getFirestore() != firestore)
            throw new IllegalArgumentException("Provided document reference is from a different Cloud Firestore instance.");
        if (committed)
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        mutations.add(new SetMutation(ref.key, Values.normalizeMap(data), options == SetOptions.MERGE));
        return this;
    }

    /** Deletes the document when the batch commits. */
    public WriteBatch delete(DocumentReference ref) {
        if (ref.getFirestore() != firestore)
            throw new IllegalArgumentException("Provided document reference is from a different Cloud Firestore instance.");
        if (committed)
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        mutations.add(new DeleteMutation(ref.key));
        return this;
    }

    /** Applies every write at once, or none if one is denied. */
    public Task<Void> commit() {
        if (committed)
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        committed = true;
        return firestore.write(new ArrayList<>(mutations));
    }
}
