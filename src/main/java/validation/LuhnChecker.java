package validation;

import barcode.FormatException;
import barcode.ReaderException;

/**
 * Guard and digit bar-width patterns, and the mod-10 check digit with weights 3 and 1.
 */
public abstract class LuhnChecker extends com.facebook.appevents.h_2 {

    public static final int    weights3[] = { 1, 1, 1 };
    public static final int    weights5[] = { 1, 1, 1, 1, 1 };
    public static final int    weights6[] = { 1, 1, 1, 1, 1, 1 };
    /**
     * Ten patterns of four bar widths, each summing to 7.
     */
    public static final int  patterns[][] = { {3, 2, 1, 1},
                                               {2, 2, 2, 1},
                                               {2, 1, 2, 2},
                                               {1, 4, 1, 1},
                                               {1, 1, 3, 2},
                                               {1, 2, 3, 1},
                                               {1, 1, 1, 4},
                                               {1, 3, 1, 2},
                                               {1, 2, 1, 3},
                                               {3, 1, 1, 2},
                                             };
    // First ten: the patterns as they are; last ten: each pattern mirrored.
    public static final int  patternsReversed[][] = new int[20][];
    static {
        // The first ten rows are the same arrays as in patterns, so editing one row changes both
        // tables.
        System.arraycopy( patterns, 0, patternsReversed, 0, 10 );
        for( int i = 10; i < 20; i++ ) {
            final int ai[] = patterns[ i - 10 ];
            final int ai1[] = new int[ ai.length ];
            // Reverses the widths, e.g. {3, 2, 1, 1} becomes {1, 1, 2, 3}.
            for( int j = 0; j < ai.length; j++ )
                ai1[ j ] = ai[ ( ai.length - j ) - 1 ];

            patternsReversed[i] = ai1;
        }
    }

    /**
     * <p>Checks whether the last character of the String is the check digit
     * of the characters before it.</p>
     *
     * @param code  the String to check, must not be null
     * @return true if the last digit matches the calculated check digit
     */

    public static boolean hasValidCheckDigit( final String code ) {
        final int length = code.length();
        // An empty string has no check digit and is rejected.
        if( length != 0 ) {
            final int right = length - 1;
            // A non-digit last character gives -1, which no computed check digit matches.
            final int last  = Character.digit( code.charAt(right), 10 );
            final int check = checkDigit( code.subSequence(0, right) );
            return check == last;
        }
        return false;
    }

    /**
     * <p>Calculates the check digit for a <code>CharSequence</code> of digits.
     * Digits at odd positions counted from the right weigh three, the others one.</p>
     *
     * @param code  the <code>CharSequence</code> to calculate the check digit for
     * @return The calculated check digit; a non-digit character throws a <code>FormatException</code>.
     */

    public static int checkDigit( final CharSequence code ) {
        int a = 0;
        final int size = code.length();
        // The rightmost digit weighs three. Example: "12345" gives (5+3+1)*3 + (2+4) = 33, so the
        // check digit is 7.
        for(int i = size - 1; i >= 0; i -= 2) {
            final int k = code.charAt( i ) - 48;
            if( k < 0 || k > 9 )
               throw sneakyThrow( ReaderException.isStackTrace ? new FormatException() : FormatException.INSTANCE );
            a += k;
        }
        a *= 3;
        for( int i = size - 2; i >= 0; i -= 2 ) {
            final int k = code.charAt( i ) - 48;
            if( k < 0 || k > 9 )
               throw sneakyThrow( ReaderException.isStackTrace ? new FormatException() : FormatException.INSTANCE );
            a += k;
        }
        // Subtracting from 1000 keeps the remainder non-negative while the weighted sum is at most
        // 1000.
        return ( 1000 - a ) % 10;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T {
        // T is inferred as RuntimeException at the call site, so the throwable passes through
        // unchanged and this never returns.
        throw (T) thrown;
    }

}
