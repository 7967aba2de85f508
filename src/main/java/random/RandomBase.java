package random;

import java.io.Serializable;

public abstract class RandomBase implements Serializable {

    /**
     * Returns a value between 0 (inclusive) and n (exclusive) built from {@link #nextRawInt()}.
     */
    public final int nextInt(final int n) {
        if (n <= 0) {
            throw new exception.LocalizedArgumentException(messages.LocalizedMessage.NUMBER_TOO_SMALL_BOUND_EXCLUDED,
                    new Object[] { n, new Object[] { 0 } });
        }
        if ((n & -n) == n) { // n is a power of 2
            // nextRawInt gives 31 bits, so this keeps the top log2(n) of them; n = 8 gives bits >>
            // 28.
            return (int) ((n * (long) nextRawInt()) >> 31);
        }

        int bits;
        int val;
        // Draw again while the value falls into the incomplete last block.
        do {
            bits = nextRawInt();
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }

    /**
     * Returns 31 random bits as a non-negative int.
     */
    public abstract int nextRawInt();

}
