/*
 * Tests that the link extractor finds URLs, www links and e-mail addresses with the right start
 * and end, and that Linkify rebuilds the text from the spans found. The helper links turns the
 * spans into "TYPE:text" strings so whole results compare as lists.
 */
package libs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import linkify.LinkExtractor;
import linkify.LinkSpan;
import linkify.LinkType;
import linkify.Linkify;

import org.junit.Test;

public class LinkifyTest {
    /**
     * Each span becomes its type name plus the substring from its begin index (inclusive) to its
     * end index (exclusive).
     */
    private static List<String> links(LinkExtractor extractor, String text) {
        List<String> found = new ArrayList<>();
        for (LinkSpan span : extractor.extractLinks(text)) {
            found.add(span.getType() + ":" + text.substring(span.getBeginIndex(), span.getEndIndex()));
        }
        return found;
    }

    @Test
    public void extractsAndRendersUrlsWwwLinksAndEmails() {
        // The comma and the final period after the links must stay outside the spans.
        String text = "Siehe https://praxis.example/termine?x=1, www.praxis.de oder mail an info@praxis.de.";
        LinkExtractor extractor = LinkExtractor.builder().build();
        assertEquals(List.of("URL:https://praxis.example/termine?x=1", "WWW:www.praxis.de", "EMAIL:info@praxis.de"),
                links(extractor, text));
        // The callback writes only each link's replacement; the text between links is copied
        // unchanged, as the expected string shows.
        String html = Linkify.linkify(text, extractor.extractLinks(text), (link, input, out) ->
                out.append("<a>").append(input, link.getBeginIndex(), link.getEndIndex()).append("</a>"));
        assertEquals("Siehe <a>https://praxis.example/termine?x=1</a>, <a>www.praxis.de</a> oder mail an "
                + "<a>info@praxis.de</a>.", html);
    }

    @Test
    public void linkBoundariesAndTypeFilter() {
        LinkExtractor extractor = LinkExtractor.builder().build();
        // a closing bracket without an opening one ends the link; a bracket pair stays inside
        assertEquals(List.of("URL:http://a.de/x(1)"), links(extractor, "(http://a.de/x(1))"));
        // no tld, a dot before '@', and "www" glued to a word are not links
        assertEquals(List.of(), links(extractor, "a@b x.@y.de awww.x.de"));
        // Restricting the types to EMAIL makes the extractor skip the URL and the www link in the
        // same text.
        LinkExtractor onlyMail = LinkExtractor.builder().setLinkTypes(EnumSet.of(LinkType.EMAIL)).build();
        assertEquals(List.of("EMAIL:a@b.de"), links(onlyMail, "http://x.de a@b.de www.y.de"));
    }
}
