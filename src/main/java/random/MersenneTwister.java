package random;

public final class MersenneTwister extends RandomBase {
    /**
     * Multiplier used when filling the state vector.
     */
    static final int INITIALIZATION_MULTIPLIER = 1812433253;
    /**
     * Size of the state vector.
     */
    private static final int N = 624;
    /**
     * Period second parameter.
     */
    private static final int M = 397;
    /**
     * X * MATRIX_A for X = {0, 1}.
     */
    public static final int[] MAG01 = { 0x0, 0x9908b0df };
    /**
     * State vector array.
     */
    public final int[] mt;
    /**
     * Index in mt[].
     */
    public int mti;

    /**
     * Creates a new random number generator.
     *
     * @param seed Initial seed (64 bits).
     */
    public MersenneTwister( final long seed ) {
        super();
        this.mt = new int[ N ];
        this.setSeed( seed );
    }

    /**
     * Splits the 64-bit seed into two 32-bit integers and mixes them into the state vector.
     */
    public final void setSeed( final long seed ) {
        // Example: seed 0x0000000100000002L gives seeds {1, 2}.
        final int seed0 = (int) (seed >>> 32);
        final int seed1 = (int) (seed & 0xffffffffl);
        final int[] seeds = { seed0, seed1 };
        long  mixed  = 19650218;
              mt[0]  = (int) mixed;
        // This loop leaves mti at N, so the first nextRawInt regenerates the whole state before
        // giving output.
        for ( mti = 1; mti < N; mti++ ) {
            // Long arithmetic masked to 32 bits keeps the unsigned value. mixed is never negative,
            // so >> 30 shifts in zeros.
            mixed  = INITIALIZATION_MULTIPLIER * (mixed ^ (mixed >> 30)) + mti;
            mixed &= 0xffffffffl;
            mt[mti]= (int)mixed;
        }

        int i = 1;
        int j = 0;
        // Runs N times and j alternates between both seed halves. When i reaches N, mt[0] takes
        // mt[N - 1] and i restarts at 1.
        for ( int k = N; k != 0; k-- ) {
            final long l  = mt[i] & 0xffffffffl;
            final long l1 = mt[i - 1] & 0xffffffffl;
            mt[i] = (int) (((l ^ ((l1 ^ (l1 >> 30)) * 1664525l)) + seeds[j] + j) & 0xffffffffl);
            i++;
            j++;
            if ( i >= N ) {
                mt[0] = mt[N - 1];
                i = 1;
            }
            if ( j >= seeds.length )
                j = 0;
        }

        // A second pass of N - 1 steps continues from wherever i stopped.
        for ( int k = N - 1; k != 0; k-- ) {
            final long l  = mt[i] & 0xffffffffl;
            final long l1 = mt[i - 1] & 0xffffffffl;
            mt[i] = (int) (((l ^ ((l1 ^ (l1 >> 30)) * 1566083941l)) - i) & 0xffffffffl);
            i++;
            if ( i >= N ) {
                mt[0] = mt[N - 1];
                i = 1;
            }
        }

        // Ensures non-zero initial array.
        mt[0] = 0x80000000;
    }

    /**
     * Generates an int and its bits are spread in a range of 32 bits.
     *
     * @return the next int.
     */
    @Override
    public final int nextRawInt() {
        int y;
        if ( mti >= N ) { // Generate N ints at one time.
            y = mt[0];
            int kk = 0;
            while ( kk < (N - M) ) {
                   y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                // MAG01 adds the matrix term only when the low bit of y is set.
                mt[kk] = mt[kk + M] ^ (y >>> 1) ^ MAG01[y & 0x1];
                   kk++;
            }
            while ( kk < (N - 1) ) {
                   y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                // kk + (M - N) wraps back to words already regenerated in this pass.
                mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ MAG01[y & 0x1];
                   kk++;
            }
                   // The last word pairs with mt[0], which is already regenerated.
                   y = (mt[N - 1] & 0x80000000) | (mt[0] & 0x7fffffff);
            mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ MAG01[y & 0x1];
            mti       = 0;
        }

             // Tempering mixes only the output copy; the state word is left unchanged.
             y  = mt[mti++];
             y ^= y >>> 11;
             y ^= (y << 7   ) & 0x9d2c5680;
             y ^= (y << 15  ) & 0xefc60000;
             y ^= (y >>> 18  );

        // Dropping the lowest bit gives 0 to 2^31 - 1, the non-negative range nextRawInt promises.
        return (int) (y >>> 1);
    }

}
