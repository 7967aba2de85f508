/* Plain stand-in for the Crashlytics crash-report SDK: keys and exceptions are kept in memory. */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final Map<String, String> keys = Collections.synchronizedMap(new HashMap<>());
    public final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void recordException(Throwable t) {
        recorded.add(t);
    }

    /** Log lines are not kept. */
    public void log(String message) {
    }
}
