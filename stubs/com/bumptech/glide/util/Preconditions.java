/* Stand-in for Glide's Preconditions helper (util): argument checks. */
package com.bumptech.glide.util;

public final class Preconditions {

    private Preconditions() {
    }

    /** Returns arg, or throws NullPointerException(message) when it is null. */
    public static <T> T checkNotNull(T arg, String message) {
        if (arg == null) throw new NullPointerException(message);
        return arg;
    }
}
