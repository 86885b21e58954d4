/*
 * Finds a URL around a ':' located by the caller. It requires "//" plus at least one more
 * character after the colon, walks backward for the scheme start, and takes the host end from
 * CharClass.findHostEnd, where -1 means no link.
 */
package linkify.scanner;

import linkify.LinkSpan;
import linkify.LinkType;

public class UrlScanner implements LinkScanner {

    private int findSchemeStart(CharSequence text, int lastSchemeNonCharIndex, int lastEnd) {
        int lastStart = -1;
        int digitIndex = -1;
        // Letters move lastStart, digits move digitIndex, and '+', '-', '.' are passed over. The
        // start is therefore the leftmost letter reached before another character or lastEnd.
        for (int i = lastSchemeNonCharIndex; i >= lastEnd; --i) {
            char c = text.charAt(i);
            if (CharClass.isLetter(c)) {
                lastStart = i;
                continue;
            } else if (CharClass.isDigit(c)) {
                digitIndex = i;
                continue;
            } else if (!isSchemeSymbol(c)) {
                break;
            }
        }
        // check for 1*DIGIT at begin
        if (lastStart > 0 && lastStart - 1 == digitIndex) {
            lastStart = -1;
        }
        return lastStart;
    }

    private static boolean isSchemeSymbol(char c) {
        return c == '+' || c == '-' || c == '.'; // %x2B.%x2D.%x2E;
    }

    @Override
    public LinkSpan scan(CharSequence text, int interestingChar, int lastEnd) {
        if (interestingChar + 3 >= text.length() || text.charAt(interestingChar + 1) != '/' || text.charAt(interestingChar + 2) != '/') {
            return null;
        }
        int begin = findSchemeStart(text, interestingChar - 1, lastEnd);
        if (begin == -1) {
            return null;
        }
        int end = CharClass.findHostEnd(text, interestingChar + 3);
        if (end == -1) {
            return null;
        }
        end++; // make end index exclusive
        return new Link(LinkType.URL, begin, end);
    }

}
