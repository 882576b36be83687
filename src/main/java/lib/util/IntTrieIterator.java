/*
 * Walks an IntTrieSet in signed order: the constructor picks the smallest negative element, or
 * else the smallest non-negative one, and each advance asks the set's nextAfter for the following
 * element.
 */
package lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IntTrieIterator
implements Iterator {
    private boolean hasMore;
    private int last;
    private int upcoming;
    final IntTrieSet set;


    IntTrieIterator(IntTrieSet set) {
        this.set = set;
        this.hasMore = true;
        this.last    = Integer.MAX_VALUE;

        this.upcoming = set.findExtreme(true);
        // Only the not-found result, Integer.MAX_VALUE, is positive here.
        if (this.upcoming > 0) {
            // No negative elements, start at the smallest non-negative one.
            this.upcoming = set.findExtreme(false);
            this.hasMore  = (this.upcoming >= 0);
        }
    }


    public boolean hasNext() {
        return this.hasMore;
    }

    public Integer advance() {
        if (!this.hasMore) throw new NoSuchElementException();

        this.last = this.upcoming;
        this.upcoming = set.nextAfter(this.last);

        // nextAfter returns its argument when nothing follows, so equality ends the iteration.
        this.hasMore = (this.last < this.upcoming);

        return this.last;
    }

    public void remove() {
        assert this.last <= this.upcoming;

        // Removes the element last returned; a second removal finds nothing and throws.
        if (!set.remove(this.last ))
            throw new NoSuchElementException();
    }


    public Object next() {
        return this.advance();
    }

} // end class IntTrieIterator
