/* Stand-in for Firestore's model.mutation.Mutation: a pending write to one document. */
package com.google.firebase.firestore.model.mutation;

import com.google.firebase.firestore.model.DocumentKey;

public abstract class Mutation {

    public final DocumentKey key;

    protected Mutation(DocumentKey key) {
        if (key == null) throw new NullPointerException("Document key must not be null.");
        this.key = key;
    }
}
