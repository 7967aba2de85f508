/* Stand-in for Firestore's CollectionReference: a top-level collection, queryable as a whole. */
package com.google.firebase.firestore;

import com.google.firebase.firestore.model.DocumentKey;

/**
 * Rejects any slash, unlike Firestore, which accepts a relative subcollection document path.
 */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    public DocumentReference document(String id) {
        if (id == null) throw new NullPointerException("Provided document path must not be null.");
        if (id.isEmpty() || id.contains("/"))
            throw new IllegalArgumentException("Invalid document id (" + id + ").");
        return new DocumentReference(new DocumentKey(collection, id), getFirestore());
    }
}
