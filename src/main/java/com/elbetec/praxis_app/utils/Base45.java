/*
 * Turns Base45 text back into bytes through the shared Decoder from getDecoder; there is no
 * encoder here.
 */
package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;

/**
 * Base45 (RFC 9285), the text encoding of the EU vaccination certificate QR codes: every two bytes
 * are three characters of a 45-character alphabet, a last single byte two characters.
 */
public class Base45 {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    private static final Decoder DECODER = new Decoder();

    public static Decoder getDecoder() {
        return DECODER;
    }

    public static class Decoder {
        /**
         * Throws IllegalArgumentException for a character outside the alphabet, a length of 3n+1 or
         * a group whose value does not fit its bytes.
         */
        public byte[] decode(String text) {
            int length = text.length();
            // A lone last character cannot carry a byte, and charAt(i + 1) would run past the end:
            // 7 characters are rejected, 6 give 4 bytes, and the empty string gives an empty
            // array.
            if (length % 3 == 1) {
                throw new IllegalArgumentException("invalid base45 length " + length);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2 / 3);
            for (int i = 0; i < length; i += 3) {
                int c = value(text.charAt(i));
                int d = value(text.charAt(i + 1));
                if (i + 2 < length) {
                    // The first character is the lowest digit: "ABC" is 10 + 11*45 + 12*2025 =
                    // 24805, written high byte first as 96 and 229.
                    int n = c + d * 45 + value(text.charAt(i + 2)) * 45 * 45;
                    // Three characters can reach 91124, more than two bytes hold, so such groups
                    // are rejected.
                    if (n > 0xFFFF) {
                        throw new IllegalArgumentException("invalid base45 group at " + i);
                    }
                    out.write(n >> 8);
                    out.write(n & 0xFF);
                } else {
                    int n = c + d * 45;
                    // Likewise a final pair above 255 is rejected: "AB" gives 10 + 11*45 = 505.
                    if (n > 0xFF) {
                        throw new IllegalArgumentException("invalid base45 group at " + i);
                    }
                    out.write(n);
                }
            }
            return out.toByteArray();
        }

        private static int value(char ch) {
            int v = ALPHABET.indexOf(ch);
            if (v < 0) {
                throw new IllegalArgumentException("invalid base45 character '" + ch + "'");
            }
            return v;
        }
    }
}
