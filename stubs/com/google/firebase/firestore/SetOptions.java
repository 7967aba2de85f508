/* Stand-in for Firestore's SetOptions: only the "merge" option exists here. */
package com.google.firebase.firestore;

public final class SetOptions {

    static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** The written fields are merged into the existing document. */
    public static SetOptions merge() {
        return MERGE;
    }
}
