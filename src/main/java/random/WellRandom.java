package random;

public final class WellRandom extends RandomBase {
    /** The state vector of this generator. */
    public final int[] state;
    /** Current index on the state vector array. */
    public int index;

    /**
     * Creates a new random number generator.
     *
     * @param seed Initial seed (64 bits).
     */
    public WellRandom( final long seed ) {
        super();
        this.state = new int[16];
        this.index = 0;
        // Only two seed words are given, and setSeed derives the other 14.
        setSeed( new int[] { (int) (seed >>> 32), (int) (seed & 0xffffffffl) } );
    }

    @Override
    public final int nextRawInt() {
        // i0 is index - 1 modulo 16, so index walks 0, 15, 14 and so on.
        final int i0 = this.m1[ this.index ];
        int V0 = this.state[ this.index ];
        final int V1 = this.state[m3[index]];
        final int V2 = this.state[m7[index]];
        final int VM1 = this.state[i0];

        final int z0 = V0 ^ (V0 << 16) ^ (V1 ^ (V1 << 15));
        final int z1 = (V2 >>> 11) ^ V2;

        final int V = z0 ^ z1;
        this.state[this.index] = V;
        V0 = z0 ^ (z0 << 18) ^ (VM1 ^ (VM1 << 2)) ^ (z1 << 28) ^ (((V << 5) & 0xda442d24) ^ V);

        // Each call changes both state[index] and state[i0], and index then moves to i0.
        this.state[i0] = V0;
        this.index = i0;

        // The unsigned shift keeps 31 bits, so the result is never negative.
        return V0 >>> 1;
    }

    public final void setSeed( final int[] seed ) {
        final int SL = seed.length;
        final int NB = this.state.length;
        // At most 16 seed words are used; extra ones are ignored.
        System.arraycopy( seed, 0, this.state, 0, (SL > NB) ? NB : SL );
        // Fill the rest of the state from the values already set.
        if( seed.length < this.state.length )
            for( int i = seed.length; i < this.state.length; i++ ) {
                 // Example: with two seed words, state[2] derives from state[0] and state[3] from
                 // state[1].
                 final long v = this.state[i - seed.length];
                this.state[i] = (int)((1812433253l * (v ^ (v >> 30)) + i) & 0xffffffffl);
            }
        this.index = 0;
    }

    /** (index + 15) % 16 for each index. */
    public final int[] m1;
    /** (index + 14) % 16 for each index. */
    public final int[] m2;
    /** (index + 13) % 16 for each index. */
    public final int[] m3;
    /** (index + 9) % 16 for each index. */
    public final int[] m7;
    /** (index + 5) % 16 for each index. */
    public final int[] m11;

    {
        // Instance initializers run before the constructor body, so the tables are filled before
        // any nextRawInt call.
        this.m1 = new int[16];
        this.m2 = new int[16];
        this.m3 = new int[16];
        this.m7 = new int[16];
        this.m11 = new int[16];
        for( int i = 0; i < 16; i++ ) {
               // The tables assume the 16-word state.
               final int v = 16;
             m1[i] = (i + 15    ) % v;
             m2[i] = (i + v - 2 ) % v;
             m3[i] = (i + v - 3 ) % v;
             m7[i] = (i + v - 7 ) % v;
            m11[i] = (i + v - 11) % v;
        }
    }

}
