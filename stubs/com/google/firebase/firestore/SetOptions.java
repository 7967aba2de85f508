/* Stand-in for Firestore's SetOptions: only the "merge" option exists here. */
package com.google.firebase.firestore;

public final class SetOptions {

    /** merge(): the written fields are merged into the existing document. */
    public static final SetOptions b = new SetOptions();

    private SetOptions() {
    }
}
