/* Stand-in for Firestore's util.Logger: holds the log level used by the in-memory Firestore. */
package com.google.firebase.firestore.util;

public final class Logger {

    public enum Level { DEBUG, WARN, NONE }

    private static volatile Level level = Level.WARN;

    private Logger() {
    }

    public static void setLogLevel(Level newLevel) {
        level = Preconditions.checkNotNull(newLevel, "Provided log level must not be null.");
    }

    /** Logs a warning from the stand-in unless the level is NONE. */
    public static void warn(String tag, String message) {
        if (level != Level.NONE) android.util.Log.w(tag, message);
    }
}
