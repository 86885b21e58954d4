package linkify;

/**
 * A span of characters with start (inclusive) and end index (exclusive).
 *
 */
public interface Span {

    /**
     * @return the begin index (inclusive)
     */
    int getBeginIndex();

    /**
     * @return the end index (exclusive)
     */
    int getEndIndex();
}
