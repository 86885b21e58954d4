package app.packet;

import params.Parameters;

public class Chunk implements Parameters {
    private byte[] bytes;

    public Chunk(byte[] payload) {
        this(payload, 0, payload.length);
    }

    /**
     * Copies a slice, so later changes to the source array do not affect this chunk. Invalid
     * offset or length throws from System.arraycopy.
     */
    public Chunk(byte[] payload, int offset, int length) {
        this.bytes = new byte[length];
        System.arraycopy(payload, offset, bytes, 0, length);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
