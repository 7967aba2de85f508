/* Stand-in for Firestore's set mutation: replaces a document's fields, or merges them in. */
package com.google.firebase.firestore.model.mutation;

import com.google.firebase.firestore.model.DocumentKey;

import java.util.Map;

public final class SetMutation extends Mutation {

    /** The fields to write, already copied and normalized by the caller. */
    public final Map<String, Object> data;
    public final boolean merge;

    public SetMutation(DocumentKey key, Map<String, Object> data, boolean merge) {
        super(key);
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        this.data = data;
        this.merge = merge;
    }
}
