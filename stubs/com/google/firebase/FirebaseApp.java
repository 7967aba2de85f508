/* Plain stand-in for the Firebase core SDK's FirebaseApp: only keeps the list of initialised apps. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {
    }

    /** The initialised apps (a copy). */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    /** Initialises the app once; later calls return the existing one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (APPS.isEmpty()) APPS.add(new FirebaseApp());
        return APPS.get(0);
    }
}
