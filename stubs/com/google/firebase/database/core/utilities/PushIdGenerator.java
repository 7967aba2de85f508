/*
 * Stand-in for the Firebase Realtime Database's PushIdGenerator, in memory: only the shared state
 * a push-id builder needs (the random source, the last time used and the twelve random digits).
 * The app builds its push ids itself from these, holding the class lock.
 */
package com.google.firebase.database.core.utilities;

import java.util.Random;

public class PushIdGenerator {
    public static final Random a = new Random();
    public static long b;
    public static final int[] c = new int[12];
}
