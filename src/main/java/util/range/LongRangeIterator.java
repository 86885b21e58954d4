/*
 * Iterates a long range the same way as the int version; start 0, end 4, step 2 yields 0, 2, 4.
 */
package util.range;

import collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongRangeIterator extends LongIterator {
    private final long end;
    private final long step;
    private boolean more;
    private long next;

    public LongRangeIterator(long start, long end, long step) {
        this.step = step;
        this.end = end;
        this.more = step > 0 ? start <= end : start >= end;
        this.next = more ? start : end;
    }

    @Override
    public long nextLong() {
        long value = next;
        // At end, the first call returns end and clears more, and any later call throws.
        if (value == end) {
            if (!more) {
                throw new NoSuchElementException();
            }
            more = false;
        } else {
            next += step;
        }

        return value;
    }

    @Override
    public boolean hasNext() {
        return more;
    }
}
