/* Stand-in for Firestore's model.mutation.DeleteMutation: deletes a document when its batch commits. */
package com.google.firebase.firestore.model.mutation;

import com.google.firebase.firestore.model.DocumentKey;

public final class DeleteMutation extends Mutation {

    public DeleteMutation(DocumentKey key) {
        super(key);
    }
}
