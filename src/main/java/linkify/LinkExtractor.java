package linkify;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import linkify.scanner.EmailScanner;
import linkify.scanner.LinkScanner;
import linkify.scanner.UrlScanner;
import linkify.scanner.WwwScanner;

/**
 * Extracts links from a CharSequence.
 *
 */
public class LinkExtractor {

    /**
     * A null scanner disables its link type: scannerFor returns null and that trigger character is
     * skipped.
     */
    private final LinkScanner urlScanner;
    private final LinkScanner wwwScanner;
    private final LinkScanner emailScanner;

    private LinkExtractor(UrlScanner urlScanner, WwwScanner wwwScanner,
        EmailScanner emailScanner) {
        this.urlScanner = urlScanner;
        this.wwwScanner = wwwScanner;
        this.emailScanner = emailScanner;
    }

    /**
     * @return a new {@link Builder} instance to build a LinkExtractor
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each link type is found from one trigger character: ':' for scheme URLs, 'w' for www links,
     * '@' for email.
     */
    private LinkScanner scannerFor(char c) {
        switch (c) {
            case ':':
                return urlScanner;

            case 'w':
                return wwwScanner;

            case '@':
                return emailScanner;

            default:
                return null;
        }
    }

    /**
     * Extracts links from the given input string. No links are returned more than once. If no
     * links are found, the returned Iterable is empty. The links do not contain any character
     * data and should therefore be used with the original <code>text</code> CharSequence.
     *
     * @param text the text to process.
     * @return an iterable of LinkSpans
     * @throws NullPointerException if text is null
     */
    public Iterable<LinkSpan> extractLinks(CharSequence text) {
        if (text == null)
            throw new NullPointerException("input must not be null");
        // Every iterator() call starts a fresh lazy scan, so the returned Iterable can be iterated
        // more than once.
        return new Iterable<LinkSpan>() {

            @Override
            public Iterator<LinkSpan> iterator() {
                return new LinkIterator(text);
            }
        };
    }

    //------------------------------------------------------------------------
    // iterator implementation
    //------------------------------------------------------------------------

    private class LinkIterator implements Iterator<LinkSpan> {

        private final CharSequence text;
        private LinkSpan nextLink = null;
        private int scanPosition = 0;
        /**
         * The end of the previous link, passed to scanners so a new link never reaches back into
         * it.
         */
        private int lastEnd = 0;

        public LinkIterator(CharSequence text) {
            this.text = text;
        }

        private void findNext() {
            // A link not yet taken by next() stops further scanning, so repeated hasNext calls do
            // not skip links.
            if (nextLink != null)
                return;
            final int len = text.length();
            while (scanPosition < len) {
                LinkScanner scanner = scannerFor(text.charAt(scanPosition));
                if (scanner == null) {
                    ++scanPosition;
                    continue;
                }
                // Scanners may look backwards from scanPosition, but never before lastEnd.
                LinkSpan span = scanner.scan(text, scanPosition, lastEnd);
                if (span == null) {
                    ++scanPosition;
                    continue;
                }
                nextLink = span;
                // Scanning resumes at the link's end, so no link is returned twice and links never
                // overlap.
                lastEnd = scanPosition = span.getEndIndex();
                break;
            }
        }

        @Override
        public LinkSpan next() {
            if (!hasNext())
                throw new NoSuchElementException();
            final LinkSpan link = nextLink;
            nextLink = null;
            return link;
        }

        @Override
        public boolean hasNext() {
            findNext();
            return nextLink != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    //------------------------------------------------------------------------
    // builder
    //------------------------------------------------------------------------

    /**
     * A builder to configure and build a LinkExtractor.
     */
    public static class Builder {
        private boolean requireTld = true;
        /**
         * All link types are enabled by default; requireTld only affects the email scanner.
         */
        private Set<LinkType> linkTypes = EnumSet.allOf(LinkType.class);

        private Builder() {
            // defaults are set above
        }

        /**
         * Sets the link types that will be extracted.
         *
         * @return this builder instance
         * @throws NullPointerException if linkTypes is null
         * @see LinkType
         */
        public Builder setLinkTypes(Set<LinkType> linkTypes) {
            if (linkTypes == null)
                throw new NullPointerException("linkTypes must not be null");
            // Copies the set, so later changes to the caller's set do not affect this builder.
            this.linkTypes = new HashSet<LinkType>(linkTypes);
            return this;
        }

        /**
         * Returns a new {@link LinkExtractor} instance.
         */
        public LinkExtractor build() {
            // Types missing from linkTypes get a null scanner, which turns off their trigger
            // character.
            UrlScanner urlScanner = linkTypes.contains(LinkType.URL) ? new UrlScanner() : null;
            WwwScanner wwwScanner = linkTypes.contains(LinkType.WWW) ? new WwwScanner() : null;
            EmailScanner emailScanner = linkTypes.contains(LinkType.EMAIL) ? new EmailScanner(requireTld) : null;
            return new LinkExtractor(urlScanner, wwwScanner, emailScanner);
        }
    }
}
