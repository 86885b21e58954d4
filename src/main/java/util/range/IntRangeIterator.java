/*
 * Returns start, start + step and so on through end inclusive, and hasNext turns false only once a
 * call has returned end.
 */
package util.range;

import collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    private final int step;
    private final int end;
    private boolean more;
    private int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // An empty range starts with more false, so nextInt throws at once; for example start 5,
        // end 1, step 1.
        this.more = step > 0 ? start <= end : start >= end;
        this.next = more ? start : end;
    }

    @Override
    public int nextInt() {
        int value = next;
        if (value == end) {
            if (!more) {
                throw new NoSuchElementException();
            } else {
                more = false;
            }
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
