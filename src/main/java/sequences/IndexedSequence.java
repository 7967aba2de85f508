package sequences;

/**
 * Sequence that can be cut down to a number of its first elements.
 */
public interface IndexedSequence extends Sequence {
    /**
     * Returns a sequence of at most [n] first elements of this sequence.
     */
    public abstract Sequence drop( final int n );
}
