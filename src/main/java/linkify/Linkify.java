package linkify;

public abstract class Linkify {

    /**
     * Returns the given input with all links rendered.
     *
     * @param input the input to search
     * @param links links to render within the string
     * @param linkRenderer the renderer used to render individual links
     * @return the input as a fully rendered string
     */
    public static String linkify(CharSequence input, Iterable<? extends LinkSpan> links,
            LinkRenderer linkRenderer) {
        if (input == null)
            throw new NullPointerException("input must not be null");
        if (links == null)
            throw new NullPointerException("links must not be null");
        if (linkRenderer == null)
            throw new NullPointerException("linkRenderer must not be null");
        // The extra 16 characters of capacity leave room for renderer markup before the builder
        // grows.
        StringBuilder out = new StringBuilder(input.length() + 16);
        int prevEnd = 0;
        // Spans must come in ascending, non-overlapping order; a begin before prevEnd makes append
        // throw IndexOutOfBoundsException.
        for (LinkSpan span : links) {
            out.append(input, prevEnd, span.getBeginIndex());
            linkRenderer.render(span, input, out);
            prevEnd = span.getEndIndex();
        }
        // Copies the text after the last link; with no links this is the whole input.
        if (prevEnd < input.length())
            out.append(input, prevEnd, input.length());
        return out.toString();
    }
}
