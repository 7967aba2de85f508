package com.lanreza.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tiny, opt-in Firebase readiness signal.
 *
 * Usage:
 *
 * <ol>
 *   <li>Call {@link #markReady()} once Firebase initialization is done.</li>
 *   <li>Guard code paths that should only run after init has finished with
 *       {@code FirebaseGate.isReady()}.</li>
 * </ol>
 *
 * Its only state is a single atomic boolean.
 */
public final class FirebaseGate {

    /**
     * Atomic, so a value set on one thread is seen by all others. Nothing here resets it to false.
     */
    private static final AtomicBoolean READY = new AtomicBoolean(false);

    private FirebaseGate() { /* no instances */ }

    /** Returns true once {@link #markReady()} has been invoked. */
    public static boolean isReady() { return READY.get(); }

    /** Mark app Firebase services as ready for use. */
    public static void markReady() { READY.set(true); }
}
