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
     * and any other value, negatives included, runs forwardOnStartStep9.
     */
    @Override
    public final void run() {
        switch (this.index) {
            case 0: {
                TavlaActivity.forwardOnCreateStep2(this.activity);
                return;
            }
            case 1: {
                TavlaActivity.runStartupDataTasks(this.activity);
                return;
            }
            case 2: {
                TavlaActivity.forwardOnCreateStep4(this.activity);
                return;
            }
            case 3: {
                TavlaActivity.forwardOnResumeStep11(this.activity);
                return;
            }
            case 4: {
                TavlaActivity.forwardConsentStep6(this.activity);
                return;
            }
            default: {
                TavlaActivity.forwardOnStartStep9(this.activity);
            }
        }
    }
}
