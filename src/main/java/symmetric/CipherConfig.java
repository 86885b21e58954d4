package symmetric;

/**
 * How SymmetricCrypto encrypts: the cipher transformation, the IV length it writes in front of
 * the ciphertext, and the GCM tag length.
 */
public class CipherConfig {

    public static final CipherConfig DEFAULT = new CipherConfig("AES/GCM/NoPadding", 12, 128);

    public final String transformation;
    public final int ivLength;
    public final int tagLength;

    public CipherConfig(String transformation, int ivLength, int tagLength) {
        this.transformation = transformation;
        this.ivLength = ivLength;
        this.tagLength = tagLength;
    }
}
