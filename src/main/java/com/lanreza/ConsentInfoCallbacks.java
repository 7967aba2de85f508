/*
 * Adapts the consent-information update callbacks onto static TavlaActivity handlers, passing
 * along the activity captured in the constructor so each handler knows which activity to act on.
 */
package com.lanreza;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * One object serves both consent callbacks: failure goes to consentInfoFailed, success to
 * checkConsentScreen.
 */
public final class ConsentInfoCallbacks
        implements ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener {

  public final TavlaActivity activity;
  public ConsentInfoCallbacks(final TavlaActivity activity) {
    this.activity = activity;
  }

  /**
   * Only the failure path receives the FormError; the success path gets no argument.
   */
  @Override
  public void onConsentInfoUpdateFailure(final FormError error) {
    TavlaActivity.consentInfoFailed(this.activity, error);
  }

  @Override
  public void onConsentInfoUpdateSuccess() {
    TavlaActivity.checkConsentScreen(this.activity);
  }
}
