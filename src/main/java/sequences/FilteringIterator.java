/*
 * Lazily yields only those elements of the source sequence whose predicate result equals sendWhen.
 * hasNext and next share the lookahead in computeNext through the state flag, so each element is
 * tested at most once, however many times hasNext is called before next.
 */
package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator, markers.MappedMarker {
    public final Iterator     iterator;
    // -1: next element not looked up yet, 0: no more elements, 1: nextValue is ready
    public int          state;
    public Object nextValue;
    public final FilteringSequence  source;

    public FilteringIterator( final FilteringSequence source ) {
        super();
        this.source = source;
        this.iterator = source.sequence.iterator();
        this.state = -1;
    }

    /**
     * Advances the underlying iterator until an element matches and parks it in nextValue. With
     * sendWhen false, for example, the kept elements are those the predicate rejects.
     */
    public final void computeNext() {
        while( this.iterator.hasNext() ) {
            final Object element = this.iterator.next();
            // The predicate must return a Boolean, because the result is cast before it is
            // compared.
            if( ( (Boolean) this.source.predicate.invoke( element ) ).booleanValue() == this.source.sendWhen ) {
                this.nextValue = element;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if( this.state == -1 )
            this.computeNext();
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if( this.state == -1 )
            this.computeNext();
        if( this.state == 0 )
            throw new NoSuchElementException();
        final Object object = this.nextValue;
        // Dropping the reference stops the iterator from holding on to an element it has already
        // handed out.
        this.nextValue = null;
        // Resetting to -1 makes the next hasNext or next call search again instead of returning
        // the same element.
        this.state = -1;
        return object;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException( "Operation is not supported for read-only collection" );
    }

}
