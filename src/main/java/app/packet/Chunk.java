/*
 * Key parameter that also keeps its own copy of the chosen byte range. For example, offset 2 and
 * length 4 copy payload[2..5] into a 4-byte array. getBytes returns that array itself, without
 * copying it again.
 */
package app.packet;

import org.spongycastle.crypto.params.KeyParameter;

public class Chunk extends KeyParameter {
    private byte[] bytes;

    public Chunk(byte[] payload) {
        this(payload, 0, payload.length);
    }

    public Chunk(byte[] payload, int offset, int length) {
        super(payload, offset, length);
        this.bytes = new byte[length];
        System.arraycopy(payload, offset, bytes, 0, length);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
