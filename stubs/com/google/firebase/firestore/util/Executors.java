/* Stand-in for Firestore's util.Executors: the executor that runs callbacks on the main thread. */
package com.google.firebase.firestore.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class Executors {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Posts each command to the main looper. */
    public static final Executor DEFAULT_CALLBACK_EXECUTOR = command -> MAIN.post(command);

    private Executors() {
    }
}
