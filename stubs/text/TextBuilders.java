/* Plain stand-in for a string-builder helper: a StringBuilder holding first then second. */
package text;

public final class TextBuilders {
    private TextBuilders() {
    }

    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
}
