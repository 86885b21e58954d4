package linkify;

/**
 * A {@link Span} with an associated LinkType.
 */
public interface LinkSpan extends Span {

    /**
     * @return the {@link LinkType} of this link span
     */
    LinkType getType();

}
