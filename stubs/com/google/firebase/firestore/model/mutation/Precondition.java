/* Stand-in for Firestore's model.mutation.Precondition: only "none" exists here. */
package com.google.firebase.firestore.model.mutation;

public final class Precondition {

    /** No precondition: the write applies whether or not the document exists. */
    public static final Precondition c = new Precondition();

    private Precondition() {
    }
}
