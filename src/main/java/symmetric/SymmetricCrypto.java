package symmetric;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text with a secret key (e.g. one kept in the Android key store): Base64 of IV followed
 * by the ciphertext. The cipher picks the IV, as key-store keys require. Failures give null.
 */
public class SymmetricCrypto {

    private final CipherConfig config;

    public SymmetricCrypto(CipherConfig config) {
        this.config = config;
    }

    public String encrypt(String plain, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(config.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("sym:", "cannot encrypt: " + e.getMessage());
            return null;
        }
    }

    public String decrypt(String encrypted, SecretKey key) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(config.transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(config.tagLength, in, 0, config.ivLength));
            byte[] plain = cipher.doFinal(in, config.ivLength, in.length - config.ivLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("sym:", "cannot decrypt: " + e.getMessage());
            return null;
        }
    }
}
