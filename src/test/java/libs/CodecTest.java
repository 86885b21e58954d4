/*
 * Checks the byte and string helpers: UTF-8 decoding of multi-byte characters, Latin-1 decoding,
 * and big-endian int packing. It also covers array concatenation, plain and constant-time
 * equality, and the array hash.
 */
package libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codec.ByteArrays;
import codec.Utf8Strings;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import util.bytes.ByteUtils;

public class CodecTest {
    @Test
    public void convertsBytesAndStrings() {
        String text = "Größe 😀 €";
        // The text mixes 2-, 3- and 4-byte UTF-8 sequences, and the emoji is a surrogate pair in
        // Java.
        assertEquals(text, Utf8Strings.decodeUtf8(text.getBytes(StandardCharsets.UTF_8)));
        // In Latin-1 every byte is one character, and 0xC4 maps to "Ä".
        assertEquals("Ä", Utf8Strings.bytesToLatin1(new byte[]{(byte) 0xC4}));

        byte[] buf = new byte[8];
        ByteUtils.writeInts(new int[]{0x01020304, -2}, buf, 0);
        // Ints are written big-endian: 0x01020304 becomes 1,2,3,4, and -2 becomes FF FF FF FE,
        // which reads as -1,-1,-1,-2 in signed bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, -1, -1, -1, -2}, buf);
        assertEquals(-2, ByteUtils.readInt(buf, 4));

        assertArrayEquals(new byte[]{1, 2, 3}, ByteArrays.concat(new byte[]{1}, new byte[]{2, 3}));
        assertTrue(ByteArrays.constantTimeAreEqual(new byte[]{1, 2}, new byte[]{1, 2}));
        assertFalse(ByteArrays.areEqual(new byte[]{1, 2}, new byte[]{1, 3}));
        // A null array is not equal to an empty one.
        assertFalse(ByteArrays.areEqual(null, new byte[0]));
        assertEquals(515, ByteArrays.arrayHash(new byte[]{1}));
    }
}
