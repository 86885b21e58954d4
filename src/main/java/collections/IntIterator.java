/*
 * Subclasses implement only nextInt and hasNext; next is final, so both ways of reading return the
 * same element.
 */
package collections;

import java.util.Iterator;

/**
 * An iterator over primitive ints; next boxes what nextInt returns.
 */
public abstract class IntIterator implements Iterator<Integer> {
    public abstract int nextInt();

    @Override
    public final Integer next() {
        return nextInt();
    }
}
