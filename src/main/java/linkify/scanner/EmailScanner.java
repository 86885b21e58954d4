/*
 * Finds an email address around an '@' that the caller has located. It walks backward from the '@'
 * to find where the local part begins, then forward to find where the domain ends. scan joins the
 * two into an EMAIL link with an exclusive end, and returns null if either walk fails.
 */
package linkify.scanner;

import linkify.LinkSpan;
import linkify.LinkType;

public class EmailScanner implements LinkScanner {

    private final boolean requireTld;

    public EmailScanner(boolean requireTld) {
        this.requireTld = requireTld;
    }

    private int findLocalPartStart(CharSequence text, int lastNonLocalPart, int lastEnd) {
        int localBegin = -1;
        boolean lastDot = true; // allows to reject dots at this position
        // Never goes below lastEnd, so a new link cannot overlap the previous one. Because lastDot
        // starts true, a dot just before '@' or two dots in a row stop the walk. A leading dot is
        // left out because only local-part characters move localBegin.
        for (int i = lastNonLocalPart; i >= lastEnd; --i) {
            char c = text.charAt(i);
            if (isLocalPartChar(c)) {
                lastDot = false;
                localBegin = i;
                continue;
            }
            if (c == '.' && !lastDot) {
                lastDot = true;
                continue;
            }
            break;
        }
        return localBegin;
    }

    private int findDomainEnd(CharSequence text, int index) {
        int domainEnd = -1;
        int lastTldBegin = -1;
        boolean lastDot = true;
        boolean lastDash = false;
        // The first character, and each character after a dot, must be a domain character. Dashes
        // may appear inside but never become domainEnd, and a dash right before a dot stops the
        // scan. lastTldBegin keeps the first dot.
        for (int i = index; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (lastDot) {
                lastDot = false;
                if (isDomainChar(c)) {
                    domainEnd = i;
                    continue;
                }
                break;
            }
            if (c == '.') {
                if (lastDash) {
                    break;
                }
                if (lastTldBegin == -1) {
                    lastTldBegin = i;
                }
                lastDot = true;
                continue;
            } else if (c == '-') {
                lastDash = true;
                continue;
            }
            lastDash = false;
            if (isDomainChar(c)) {
                domainEnd = i;
            } else {
                break;
            }
        }
        return requireTld && (lastTldBegin == -1 || lastTldBegin > domainEnd) ? -1 : domainEnd;
    }

    private boolean isLocalPartChar(char c) {
        return CharClass.isAlpha(c) || CharClass.isAlphaNumeric(c)
            || c == '!' || c == '#' || c == '$' || c == '%' || c == '&' || c == '\''
            || c == '*' || c == '+' || c == '-' || c == '/' || c == '='  || c == '?'
            || c == '^' || c == '_' || c == '`' || c == '{' || c == '|' || c == '}' || c == '~';
    }

    private boolean isDomainChar(char c) {
        return CharClass.isAlpha(c) || CharClass.isAlphaNumeric(c);
    }

    @Override
    public LinkSpan scan(CharSequence text, int interestingChar, int lastEnd) {
        int localStart = findLocalPartStart(text, interestingChar - 1, lastEnd);
        if (localStart == -1) {
            return null;
        }
        int domainEnd = findDomainEnd(text, interestingChar + 1);
        if (domainEnd == -1) {
            return null;
        }
        ++domainEnd; // make end index exclusive
        return new Link(LinkType.EMAIL, localStart, domainEnd);
    }
}
