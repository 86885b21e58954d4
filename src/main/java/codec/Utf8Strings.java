package codec;

public abstract class Utf8Strings {

    /**
     * Maps each byte to the char with the same value, 0 to 255, and decodes no multi-byte
     * sequences.
     */
    public static char[] toChars(byte[] bs) {
        int length = bs.length;
        char[] cs = new char[length];

        for (int i = 0; i != length; ++i) {
            // & 0xFF stops sign extension: byte -1 becomes char 255, not 0xFFFF.
            int b = bs[i] & 0xFF; cs[i] = (char) b;
        }

        return cs;
    }

    public static String bytesToLatin1(byte[] bytes) {
        return new String(toChars(bytes));
    }

    /**
     * The first pass only sizes the array: one char per sequence, or two for a four-byte lead.
     * Bytes are not validated, so a sequence cut off at the end throws
     * ArrayIndexOutOfBoundsException in the second pass.
     */
    public static String decodeUtf8(byte[] bytes) {
        int size = 0;
        for (int i = 0; i < bytes.length;) {
            size++;
            // The lead byte tells how many bytes the sequence spans
            byte b = bytes[i];
            // The tests must run from F0 down to C0, because an F0 lead byte also matches the E0
            // and C0 masks.
            if ((b & 0xF0) == 0xF0) {
                // Four-byte sequences become a surrogate pair
                size++;
                i += 4;
            } else if ((b & 0xE0) == 0xE0) {
                i += 3;
            } else if ((b & 0xC0) == 0xC0) {
                i += 2;
            } else {
                i += 1;
            }
        }
        char[] cs = new char[size];  // Now extract chars as flattened array
        int i = 0;
        for (int ci = 0; i < bytes.length;) {
            byte b = bytes[i];
            if ((b & 0xF0) == 0xF0) {  // Four-byte seq
                // Example: F0 9F 98 80 gives 0x1F000 | 0x600 = U+1F600. Minus 0x10000 that is
                // 0xF600, which splits into high 0xD83D and low 0xDE00.
                int codePoint = ((b & 0x03) << 18)
                        | ((bytes[i + 1] & 0x3F) << 12)
                        | ((bytes[i + 2] & 0x3F) << 6)
                        | ((bytes[i + 3] & 0x3F));
                // Split into a surrogate pair
                codePoint -= 0x10000;
                char ch = (char) (0xD800 | (codePoint >> 10));  // High surrogate
                cs[ci++] = ch;
                ch = (char) (0xDC00 | (codePoint & 0x3FF));  // Low surrogate
                cs[ci++] = ch;
                i += 4;  // Advance 4 bytes to the next char seq
            } else {
                char c;
                if ((b & 0xE0) == 0xE0) {  // Three byte character: 2 bytes to read
                    c = (char) (((b & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6)
                            | ((bytes[i + 2] & 0x3F)));
                    i += 3;
                } else if ((b & 0xD0) == 0xD0) {  // Two-byte character: 1 more byte
                    c = (char) (((b & 0x1F) << 6) | (bytes[i + 1] & 0x3F));
                    i += 2;
                } else if ((b & 0xC0) == 0xC0) {  // Two-byte character, another signature
                    c = (char) (((b & 0x1F) << 6) | (bytes[i + 1] & 0x3F));
                    i += 2;
                } else  {
                    // Any other byte keeps its value as 0 to 255, with no sign extension.
                    c = (char) (b & 0xFF);
                    i += 1;
                }
                cs[ci++] = c;
            }
        }
        return new String(cs);
    }

}
