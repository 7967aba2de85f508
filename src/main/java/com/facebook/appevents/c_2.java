package com.facebook.appevents;

import com.lanreza.services.FirebaseFixStats;

/**
 * The worker's Runnable: FirebaseFixStats queues new c_2(5) on its single thread, and kind 5 runs
 * one tick of its message queue.
 */
public final class c_2 implements Runnable {

    public final int kind;

    public c_2(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 5) {
            FirebaseFixStats.requestTick();
        }
    }
}
