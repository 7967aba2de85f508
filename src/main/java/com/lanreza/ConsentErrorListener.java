/*
 * Forwards the dismissal of a consent form, with any FormError it carries, to
 * TavlaActivity.consentFormDone for the activity given at construction.
 */
package com.lanreza;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class ConsentErrorListener
        implements ConsentForm.OnConsentFormDismissedListener {

    public final TavlaActivity activity;
    public ConsentErrorListener(final TavlaActivity activity) {
        this.activity = activity;
    }

    public void onConsentFormDismissed(final FormError error) {
        TavlaActivity.consentFormDone(activity, error);
    }
}
