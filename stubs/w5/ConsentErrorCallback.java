/* Plain stand-in for the UMP consent SDK's form-dismissed callback: error is null when there was none. */
package w5;

public interface ConsentErrorCallback {
    void onConsentError(ConsentError e);
}
