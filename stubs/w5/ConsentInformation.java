/*
 * Plain stand-in for the UMP consent service: no consent server and no form. An update always
 * succeeds, ads may be requested after it, and no form is ever required.
 */
package w5;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    private volatile boolean updated;

    public static ConsentInformation getConsentInformation(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentInfoUpdateListener onSuccess,
                                         ConsentInfoUpdateCallback onFailure) {
        updated = true;
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return updated;
    }

    /** No form is required here: the callback gets null (no error) on the main thread. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentErrorCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onConsentError(null));
    }
}
