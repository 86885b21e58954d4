package linkify.scanner;

import linkify.LinkSpan;

public interface LinkScanner {

    /**
     * Scans a certain character range for a link. <code>lastEnd</code> contains the end index of the previous
     * link (end index is exclusive) or a value lesser or equal to <code>begin</code> if no links were previously
     * found. The link (if any) must contain the matched character at index <code>begin</code>.
     *
     * @param text the text to scan
     * @param begin the index of the matched character that caused the code to look for links
     * @param lastEnd the end index of the last found link or a value less or equal to begin
     *
     * @return the first link span or null
     */
    LinkSpan scan(CharSequence text, int begin, int lastEnd);
}
