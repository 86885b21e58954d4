package linkify.scanner;

/**
 * Character classes and the host end search shared by the scanners.
 */
final class CharClass {

    private CharClass() {
    }

    static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    static boolean isAlphaNumeric(char c) {
        return isAlpha(c) || isDigit(c);
    }

    static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    /**
     * Walks right from begin over the host and path of a link. Stops at white space, control
     * characters, angle brackets and quotes, and at a closing bracket that has no opening one.
     * Punctuation at the end (".,:;!?") is not part of the link. Returns the inclusive index of the
     * last character of the link, or -1 when there is none.
     */
    static int findHostEnd(CharSequence text, int begin) {
        int round = 0;
        int square = 0;
        int curly = 0;
        int last = -1;
        for (int i = begin; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || c == '<' || c == '>' || c == '"' || c == '\'') {
                break;
            }
            if (c == '(') {
                round++;
            } else if (c == '[') {
                square++;
            } else if (c == '{') {
                curly++;
            } else if (c == ')' && --round < 0) {
                break;
            } else if (c == ']' && --square < 0) {
                break;
            } else if (c == '}' && --curly < 0) {
                break;
            }
            if (".,:;!?".indexOf(c) < 0) {
                last = i;
            }
        }
        return last;
    }
}
