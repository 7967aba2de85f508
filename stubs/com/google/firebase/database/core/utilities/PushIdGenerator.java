/*
 * Stand-in for the Firebase Realtime Database's PushIdGenerator, in memory: makes the
 * time-ordered push keys of DatabaseReference.push(), 8 time chars followed by 12 random chars.
 */
package com.google.firebase.database.core.utilities;

import java.util.Random;

public class PushIdGenerator {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random randGen = new Random();
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];

    /**
     * The class lock is held across the whole read, compare and update of the shared last time
     * and digit array, so two calls cannot produce the same key.
     */
    public static synchronized String generatePushChildName(long millis) {
        // When the time equals the one from the previous call, the last random digits are
        // reused plus one, so two keys made in the same millisecond still differ and still
        // sort in creation order.
        boolean sameMillis = millis == lastPushTime;
        lastPushTime = millis;
        char[] timeChars = new char[8];
        StringBuilder builder = new StringBuilder(20);
        // Base-64 digits are filled from the right, most significant first. For millis 65: 65
        // % 64 = 1 gives '0' at index 7, 65 / 64 = 1 gives '0' at index 6, the rest are 0, so
        // the prefix is "------00".
        for (int n = 7; n >= 0; n--) {
            // The alphabet is in ascending ASCII order ('-', digits, upper case, '_', lower
            // case), so comparing keys as strings follows the numeric order of their times.
            timeChars[n] = PUSH_CHARS.charAt((int) (millis % 64L));
            millis /= 64L;
        }
        builder.append(timeChars);
        if (sameMillis) {
            // Adds one with carry, starting at the last digit: [..,5,63] becomes [..,6,0]. If
            // all twelve digits are 63, they all wrap to 0.
            for (int n = 11; n >= 0; n--) {
                int randChar = lastRandChars[n];
                if (randChar != 63) {
                    lastRandChars[n] = randChar + 1;
                    break;
                }
                lastRandChars[n] = 0;
            }
        } else {
            // In a new millisecond, all twelve digits are drawn fresh, each in 0..63.
            for (int n = 0; n < 12; n++) {
                lastRandChars[n] = randGen.nextInt(64);
            }
        }
        for (int n = 0; n < 12; n++) {
            builder.append(PUSH_CHARS.charAt(lastRandChars[n]));
        }
        return builder.toString();
    }
}
