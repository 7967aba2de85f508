/* Plain stand-in for AndroidX MultiDex: install only records the context it was given. */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /** The last context passed to install, or null. */
    public static volatile Context installed;

    public static void install(Context context) {
        installed = context;
    }
}
