package linkify.scanner;

import linkify.LinkSpan;
import linkify.LinkType;

public class WwwScanner implements LinkScanner {

    private static int findPrefixStart(CharSequence text, int index, int lastEnd) {
        // At lastEnd the previous character is not read. This also covers a 'w' at index 0, where
        // index - 1 would be out of range.
        if (index == lastEnd) {
            return index;
        } else if (isBoundaryChar(text.charAt(index - 1))) {
            return index;
        } else {
            return -1;
        }
    }

    private static int findWwwEnd(CharSequence text, int index) {
        // there must be at least one dot to differentiate between host and tld
        int end = CharClass.findHostEnd(text, index);
        if (end == -1) {
            return -1;
        }
        for (int i = end - 1; i > index; --i) {
            if (text.charAt(i) == '.') {
                if (i > index) {
                    return end;
                }
            }
        }
        return -1;
    }

    private static boolean isBoundaryChar(char c) {
        return c != '.' && !CharClass.isAlpha(c);
    }

    private static boolean isWwwPrefix(CharSequence text, int interestingChar) {
        return text.charAt(interestingChar + 1) == 'w' && text.charAt(interestingChar + 2) == 'w'
            && text.charAt(interestingChar + 3) == '.';
    }

    @Override
    public LinkSpan scan(CharSequence text, int interestingChar, int lastEnd) {
        final int len = text.length();
        if (interestingChar + 4 >= len || !isWwwPrefix(text, interestingChar)) {
            return null;
        }
        int begin = findPrefixStart(text, interestingChar, lastEnd);
        if (begin == -1) {
            return null;
        }
        int end = findWwwEnd(text, interestingChar + 4);
        if (end == -1) {
            return null;
        }
        end++; // make end index exclusive
        return new Link(LinkType.WWW, begin, end);
    }
}
