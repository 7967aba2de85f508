/* Plain stand-in for the UMP consent SDK's ConsentForm: only its form-dismissed callback. */
package com.google.android.ump;

public interface ConsentForm {

    /** The form is done: formError is null when there was none. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
