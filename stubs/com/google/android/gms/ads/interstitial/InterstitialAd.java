/*
 * Plain stand-in for the Mobile Ads SDK's interstitial ad: there is no ad server here, so every
 * load answers "no fill" on the main thread.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    public static void load(Context context, String adUnitId, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdFailedToLoad("No fill"));
    }

    public void show(Activity activity) {
    }
}
