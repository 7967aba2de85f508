package com.facebook.appevents;

import com.lanreza.services.FirebaseFixStats;

/**
 * The worker's Runnable: FirebaseFixStats queues new TickRunnable(5) on its single thread, and
 * kind 5 runs one tick of its message queue.
 */
public final class TickRunnable implements Runnable {

    public final int kind;

    public TickRunnable(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 5) {
            FirebaseFixStats.requestTick();
        }
    }
}
