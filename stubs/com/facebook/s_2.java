/* Plain stand-in for the Facebook SDK settings: only the auto-init flag. */
package com.facebook;

public final class s_2 {
    private s_2() {
    }

    /** SDK auto-init flag. */
    public static boolean s;
}
