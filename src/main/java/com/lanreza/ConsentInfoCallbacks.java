package com.lanreza;

import w5.ConsentError;
import w5.ConsentInfoUpdateCallback;
import w5.ConsentInfoUpdateListener;

/**
 * One object serves both consent callbacks: failure goes to forwardConsentResult8, success to
 * checkConsentScreen.
 */
public final class ConsentInfoCallbacks
        implements ConsentInfoUpdateListener, ConsentInfoUpdateCallback {

  public final TavlaActivity activity;
  public ConsentInfoCallbacks(final TavlaActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onConsentInfoUpdateFailure(final ConsentError error) {
    TavlaActivity.forwardConsentResult8(this.activity, error);
  }

  @Override
  public void onConsentInfoUpdateSuccess() {
    TavlaActivity.checkConsentScreen(this.activity);
  }
}
