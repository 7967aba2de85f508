/*
 * Limits a SequenceSource to at most count first elements, and iteration is delegated to
 * TakeIterator.
 */
package sequences;

import java.util.Iterator;

public final class TakeSequence implements Sequence, IndexedSequence {
    public  final SequenceSource sequence;
    public final int    count;

    public TakeSequence( final SequenceSource sequence, final int i ) {
        super();
        this.sequence = sequence;
        this.count = i;
        // A negative count is rejected here, so every instance holds a count of zero or more.
        if( this.count < 0 ) {
            final String str = "count must be non-negative, but was " + this.count + '.';
            throw new IllegalArgumentException(str.toString());
        }
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator( this );
    }

    @Override
    public final Sequence drop( final int n ) {
        // Shrinking only ever narrows the limit. With count 5, n 7 returns this sequence, while n
        // 3 returns a new one over the same source with count 3.
        return n >= this.count ? this : new TakeSequence( this.sequence, n );
    }

}
