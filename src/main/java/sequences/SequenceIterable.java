/*
 * An Iterable over a text sequence that creates a new TextSequenceIterator on each iterator()
 * call, so separate loops do not share a position.
 */
package sequences;

import java.util.Iterator;

public final class SequenceIterable implements Iterable, markers.MappedMarker {
    public final text.TextSequence sequence;

    public SequenceIterable( final text.TextSequence iterable ) {
        super();
        this.sequence = iterable;
    }

    @Override
    public final Iterator iterator() {
        return new text.TextSequenceIterator( this.sequence );
    }

}
