/*
 * A singleton sequence with no elements, whose iterator is the shared empty iterator.
 */
package sequences;

import java.util.Iterator;

public final class EmptySequence implements Sequence, IndexedSequence {
    /**
     * Empty sequence object.
     */
    public static final EmptySequence INSTANCE;
    static {
        INSTANCE = new EmptySequence();
    }

    @Override
    public final Iterator iterator() {
        return collections.EmptyIterator.INSTANCE;
    }

    @Override
    public final Sequence drop( final int n ) {
        // Any prefix of an empty sequence is still empty, so the same instance comes back for
        // every n.
        return this.INSTANCE;
    }

}
