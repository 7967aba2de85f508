/* Plain stand-in for the UMP consent SDK's info-update failure listener. */
package w5;

public interface ConsentInfoUpdateCallback {
    void onConsentInfoUpdateFailure(ConsentError e);
}
