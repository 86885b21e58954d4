/*
 * Wraps the JDK RSA providers so callers never handle checked exceptions: each operation runs in
 * its own try block, logs the failure under TAG and returns null. Keys go from generateKeyPair to
 * encrypt and decrypt, or to bytes through encodePrivateKey and encodePublicKey and back through
 * toPrivateKey and toPublicKey; the export and import methods are plain aliases of these. No state
 * is shared between calls, since every call gets its own Cipher or KeyFactory.
 */
package asymmetric;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the end-to-end keys: 2048-bit key pairs, OAEP (SHA-1) encryption of short secrets,
 * private keys as PKCS#8, public keys as X.509 (SubjectPublicKeyInfo, plain or PEM). Failures give
 * null.
 */
public class AsymmetricCryptor {

    private static final String TAG = "rsa:";
    /**
     * With OAEP and SHA-1 a 2048-bit key takes at most 256 - 2*20 - 2 = 214 bytes per encrypt
     * call; longer data makes doFinal throw, so encrypt returns null.
     */
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            Log.e(TAG, "cannot generate key pair: " + e.getMessage());
            return null;
        }
    }

    public byte[] encrypt(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "cannot encrypt: " + e.getMessage());
            return null;
        }
    }

    public byte[] decrypt(byte[] data, PrivateKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "cannot decrypt: " + e.getMessage());
            return null;
        }
    }

    public byte[] encodePrivateKey(PrivateKey key) {
        return key != null ? key.getEncoded() : null;
    }

    public byte[] encodePublicKey(PublicKey key) {
        return key != null ? key.getEncoded() : null;
    }

    public byte[] exportPrivateKey(PrivateKey key) {
        return encodePrivateKey(key);
    }

    public byte[] exportPublicKey(PublicKey key) {
        return encodePublicKey(key);
    }

    /** From PKCS#8 bytes. */
    public PrivateKey toPrivateKey(byte[] encoded) {
        try {
            // A null array throws inside the spec constructor and is caught, so null input gives
            // null.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            Log.e(TAG, "cannot read private key: " + e.getMessage());
            return null;
        }
    }

    public PrivateKey importPrivateKey(byte[] encoded) {
        return toPrivateKey(encoded);
    }

    /** From Base64 X.509 bytes, with or without PEM armour. */
    public PublicKey toPublicKey(String text) {
        try {
            // Strips any BEGIN/END armour lines, then all whitespace, so wrapped PEM text and a
            // bare one-line Base64 string give the same bytes; null text throws here and yields
            // null.
            String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            Log.e(TAG, "cannot read public key: " + e.getMessage());
            return null;
        }
    }

    public PublicKey importPublicKey(String text) {
        return toPublicKey(text);
    }
}
