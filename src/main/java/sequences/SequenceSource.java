/*
 * Turns a stored source into an iterator, and kind selects how. Kind 0 runs a suspending block
 * through a SequenceBuilderIterator. Kinds 1, 2 and 3 use an Iterator, the characters of a
 * CharSequence, or an Iterable. Any other value falls back to a SourceIterator built over this
 * object.
 */
package sequences;

import java.util.Iterator;

public final class SequenceSource implements Sequence {
    public final int   kind;
    public final Object source;

    public SequenceSource( final Object generator, final int overrideThis ) {
        super();
        this.kind = overrideThis;
        this.source = generator;
    }

    @Override
    public final Iterator iterator() {
        switch( this.kind ) {
            case 0: {
                    final coroutines.SuspendBlock nextFunction = (coroutines.SuspendBlock) source;
                    final SequenceBuilderIterator iterator = new SequenceBuilderIterator();
                    // Before the iterator is returned, its nextStep is set from the block, with
                    // the iterator passed in twice.
                    iterator.nextStep = com.facebook.appevents.k_2.d( iterator, iterator, (functions.Function2) nextFunction );
                    return iterator;
                }

            case 1:  // an iterator
                // The same iterator object is returned on every call, so a second pass continues
                // from wherever the first one stopped.
                return ( (Iterator) source );

            case 2:  // the characters of a CharSequence
                return new text.CharSequenceIterator( (CharSequence) source );

            case 3:  // an Iterable
                return ( (Iterable) source ).iterator();

            default:
                return new iterators.SourceIterator( this );
        }
    }

    /**
     * A block passed here is always treated as kind 0.
     */
    public SequenceSource( final functions.Function2 block ) {
        super();
        this.kind = 0;
        this.source = (coroutines.SuspendBlock) block;
    }

}
