/*
 * Subclasses implement only nextLong and hasNext; next is final, so both ways of reading return
 * the same element.
 */
package collections;

import java.util.Iterator;

/**
 * An iterator over primitive longs; next boxes what nextLong returns.
 */
public abstract class LongIterator implements Iterator<Long> {
    public abstract long nextLong();

    @Override
    public final Long next() {
        return nextLong();
    }
}
