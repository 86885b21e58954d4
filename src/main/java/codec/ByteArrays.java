/*
 * Static helpers for byte and char arrays: equality checks, copying, filling, hashing and joining.
 * Each method works only on its arguments and keeps no state.
 */
package codec;

public abstract class ByteArrays {

    public static boolean areEqual(byte[] left, byte[] right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left.length != right.length) return false;
        for (int i = 0; i != left.length; i++) {
            if (left[i] != right[i]) return false;
        }
        return true;
    }

    public static boolean areEqual(char[] left, char[] right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left.length != right.length) return false;
        for (int i = 0; i != left.length; i++)
            if (left[i] != right[i]) return false;

        return true;
    }

    public static byte[] clone(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    /**
     * Folds the XOR of every byte pair into one accumulator instead of returning at the first
     * difference, so once the lengths match the loop always visits the whole array; same
     * reference, null and length are still checked up front.
     */
    public static boolean constantTimeAreEqual(byte[] left, byte[] right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left.length != right.length) return false;
        int nonEqual = 0;
        for (int i = 0; i != left.length; i++) {
            nonEqual |= (left[i] ^ right[i]);
        }
        return nonEqual == 0;
    }

    /**
     * Unlike clone, a null array throws NullPointerException here.
     */
    public static void fill(byte[] data, byte value) {
        for (int i = 0; i < data.length; ++i) {
            data[i] = value;
        }
    }

    public static int arrayHash(byte[] data) {
        if (data == null) return 0;
        // Seeds with length plus one, then walks from last element to first, multiplying by 257
        // and XORing the element; for {1}, hash starts at 2, then 2*257 ^ 1 = 515. Null gives 0
        // and an empty array gives 1.
        int i = data.length, hash = i + 1;
        while (--i >= 0)
            hash = hash * 257 ^ data[i];

        return hash;
    }

    public static int arrayHash(char[] data) {
        if (data == null) return 0;
        int i = data.length, hash = i + 1;
        while (--i >= 0)
            hash = hash * 257 ^ data[i];

        return hash;
    }

    /**
     * The bytes of first followed by those of second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // Neither argument may be null; the result length is the sum of both lengths.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
