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
    public final DocumentKey a;
    /** The Firestore instance the document belongs to. */
    public final FirebaseFirestore b;

    DocumentReference(DocumentKey key, FirebaseFirestore firestore) {
        this.a = key;
        this.b = firestore;
    }

    /** get(source): the document as it is now (every source reads the same in-memory store). */
    public Task<DocumentSnapshot> b(Source source) {
        Preconditions.a(source, "Provided Source must not be null.");
        return b.getDocument(this);
    }

    /** set(data, options): merges the fields when options is SetOptions.b, else replaces the document. */
    public Task<Void> c(Map<String, Object> data, SetOptions options) {
        Preconditions.a(data, "Provided data must not be null.");
        return b.write(Collections.singletonList(
                new SetMutation(a, Values.normalizeMap(data), options == SetOptions.b)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).a.equals(a)
                && ((DocumentReference) o).b == b;
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }
}
