/* Stand-in for Firestore's model.mutation.Mutation: a pending write to one document. */
package com.google.firebase.firestore.model.mutation;

import com.google.firebase.firestore.model.DocumentKey;

public abstract class Mutation {

    public final DocumentKey key;
    public final Precondition precondition;

    protected Mutation(DocumentKey key, Precondition precondition) {
        if (key == null) throw new NullPointerException("Document key must not be null.");
        this.key = key;
        this.precondition = precondition == null ? Precondition.c : precondition;
    }
}
