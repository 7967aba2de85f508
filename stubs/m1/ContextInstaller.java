/* Plain stand-in for a class-loader installer (multidex-style): only records the application. */
package m1;

import android.app.Application;

public final class ContextInstaller {
    private ContextInstaller() {
    }

    /** The last application passed to install, or null. */
    public static volatile Application installed;

    public static void install(Application app) {
        installed = app;
    }
}
