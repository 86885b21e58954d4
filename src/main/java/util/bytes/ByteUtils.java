/*
 * Converts ints to and from four big-endian bytes, so 0x01020304 is stored as 01 02 03 04.
 */
package util.bytes;

public abstract class ByteUtils {
    /**
     * The 0xFF mask stops sign extension, so byte 0x80 adds 128.
     */
    public static int readInt(byte[] buf, int offset) {
        int result = ((buf[offset] & 0xFF) << 24)
                | ((buf[offset + 1] & 0xFF) << 16)
                | ((buf[offset + 2] & 0xFF) << 8)
                | (buf[offset + 3] & 0xFF);
        return result;
    }

    public static void writeInt(int v, byte[] buf, int offset) {
        buf[offset + 0] = (byte)(v >>> 24);
        buf[offset + 1] = (byte)(v >>> 16);
        buf[offset + 2] = (byte)(v >>> 8);
        buf[offset + 3] = (byte)v;
    }

    /**
     * The buffer needs room for bufferStart + 4 * ints.length bytes.
     */
    public static void writeInts(int[] ints, byte[] buffer, int bufferStart) {
        for (int i = 0; i < ints.length; i++) {
            writeInt(ints[i], buffer, bufferStart);
            bufferStart += 4;
        }
    }
}
