package com.lanreza;

public final class ActivityTaskRunnable
        implements Runnable {

    public final int index;
    public final TavlaActivity activity;

    public ActivityTaskRunnable(final TavlaActivity activity, final int index) {
        this.index = index;
        this.activity = activity;
    }

    /**
     * index picks the TavlaActivity step to run on the held activity; 0 to 4 map to fixed steps,
     * and any other value, negatives included, runs checkForUpdate.
     */
    @Override
    public final void run() {
        switch (this.index) {
            case 0: {
                TavlaActivity.readVersionAndCountry(this.activity);
                return;
            }
            case 1: {
                TavlaActivity.runStartupDataTasks(this.activity);
                return;
            }
            case 2: {
                TavlaActivity.restorePlayerAndCheckConsent(this.activity);
                return;
            }
            case 3: {
                TavlaActivity.resumeAndGoOnline(this.activity);
                return;
            }
            case 4: {
                TavlaActivity.requestConsentInfo(this.activity);
                return;
            }
            default: {
                TavlaActivity.checkForUpdate(this.activity);
            }
        }
    }
}
