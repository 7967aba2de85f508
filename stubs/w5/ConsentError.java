/* Plain stand-in for the UMP consent SDK's FormError: an error code and message. */
package w5;

public class ConsentError {
    public final int errorCode;
    public final String message;

    public ConsentError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
