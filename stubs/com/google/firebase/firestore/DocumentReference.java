/* Stand-in for Firestore's DocumentReference: reads and writes one document. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.mutation.SetMutation;
import com.google.firebase.firestore.util.Preconditions;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {

    /** The document's key (collection + id). */
    final DocumentKey key;
    /** The Firestore instance the document belongs to. */
    private final FirebaseFirestore firestore;

    DocumentReference(DocumentKey key, FirebaseFirestore firestore) {
        this.key = key;
        this.firestore = firestore;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    /** The document as it is now (every source reads the same in-memory store). */
    public Task<DocumentSnapshot> get(Source source) {
        Preconditions.checkNotNull(source, "Provided Source must not be null.");
        return firestore.getDocument(this);
    }

    /** Merges the fields when options is SetOptions.merge(), else replaces the document. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Preconditions.checkNotNull(data, "Provided data must not be null.");
        return firestore.write(Collections.singletonList(
                new SetMutation(key, Values.normalizeMap(data), options == SetOptions.MERGE)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).key.equals(key)
                && ((DocumentReference) o).firestore == firestore;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
