package com.lanreza;

import w5.ConsentError;
import w5.ConsentErrorCallback;

public final class ConsentErrorListener
        implements ConsentErrorCallback {

    public final TavlaActivity activity;
    public ConsentErrorListener(final TavlaActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards the error with the activity fixed at construction.
     */
    public void onConsentError(final ConsentError error) {
        TavlaActivity.forwardConsentResult5(activity, error);
    }
}
