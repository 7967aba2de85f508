/* Stand-in for Firestore's util.Preconditions: argument checks. */
package com.google.firebase.firestore.util;

public final class Preconditions {

    private Preconditions() {
    }

    /** Returns obj, or throws NullPointerException(msg) when it is null. */
    public static <T> T checkNotNull(T obj, String msg) {
        if (obj == null) throw new NullPointerException(msg);
        return obj;
    }
}
