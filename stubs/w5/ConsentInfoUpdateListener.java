/* Plain stand-in for the UMP consent SDK's info-update success listener. */
package w5;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdateSuccess();
}
