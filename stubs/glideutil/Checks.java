/* Stand-in for Glide's Preconditions helper (util): argument checks. */
package glideutil;

public final class Checks {

    private Checks() {
    }

    /** Returns arg, or throws NullPointerException(message) when it is null. */
    public static <T> T checkNotNull(T arg, String message) {
        if (arg == null) throw new NullPointerException(message);
        return arg;
    }
}
