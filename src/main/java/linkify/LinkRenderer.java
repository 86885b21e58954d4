package linkify;

/**
 * Renders input and links that were found in it to an output buffer.
 *
 */
public interface LinkRenderer {

    /**
     * Appends only the link's rendering to out; Linkify copies the text between links itself.
     */
    void render(LinkSpan link, CharSequence input, StringBuilder out);

}
