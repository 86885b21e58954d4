/*
 * AEAD parameter set that also keeps the values it was built from. type is passed as the
 * superclass MAC size, payload as its nonce and extra as its associated text. Each getter returns
 * the stored reference unchanged.
 */
package app.packet;

import org.spongycastle.crypto.params.AEADParameters;

public class Packet extends AEADParameters {
    private Chunk chunk;
    private byte[] payload;
    private int type;
    private byte[] extra;

    public Packet(Chunk chunk, int type, byte[] payload, byte[] extra) {
        super(chunk, type, payload, extra);
        this.chunk = chunk;
        this.payload = payload;
        this.type = type;
        this.extra = extra;
    }

    public byte[] getExtra() {
        return extra;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }
}
