/* Plain stand-in for a Kotlin continuation: resumed with a result. */
package u8;

public interface ResultContinuation {
    void resume(Object result);
}
