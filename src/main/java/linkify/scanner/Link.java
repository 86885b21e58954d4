/*
 * Immutable link span made of a LinkType plus begin and end indexes; the scanners create it with
 * an exclusive end. It does not override equals or hashCode, so instances compare by identity.
 */
package linkify.scanner;

import linkify.LinkSpan;
import linkify.LinkType;

public class Link implements LinkSpan {

    private final LinkType type;
    private final int begin;
    private final int end;

    public Link(LinkType type, int begin, int end) {
        this.type = type;
        this.begin = begin;
        this.end = end;
    }

    @Override
    public int getBeginIndex() {
        return begin;
    }

    @Override
    public int getEndIndex() {
        return end;
    }

    @Override
    public LinkType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Link{" + "type=" + getType() + ", beginIndex=" + begin + ", endIndex=" + end + '}';
    }
}
