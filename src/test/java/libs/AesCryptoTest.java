/*
 * Round-trips data through AesCrypto as strings, raw bytes and files. Wrong keys, a flipped bit
 * and input that is too short give null or false instead of an exception. The size checks fix the
 * layout: a 12-byte IV, ciphertext as long as the plaintext, and 16 extra bytes.
 */
package libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.crypto.AesCrypto;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptsAndDecryptsStringsAndBytes() {
        byte[] key = AesCrypto.getSharedKey();
        // The shared key is cached, so a second call returns the same array instance.
        assertSame(key, AesCrypto.getSharedKey());
        AesCrypto.CipherPayload payload = AesCrypto.encryptString("Befund: gut", key);
        assertEquals(12, payload.iv.length);
        // The 11 one-byte characters plus 16 give 27 bytes. The IV is held separately and is not
        // counted.
        assertEquals("Befund: gut".length() + 16, payload.data.length);
        assertEquals("Befund: gut", AesCrypto.decryptBase64(payload.toBase64String(), key).toText());
        assertEquals("Befund: gut", AesCrypto.decryptHexString(payload.toHexString(), key).toText());
        byte[] bytes = {0, 1, 2, (byte) 255};
        // combined() joins the IV and the ciphertext into one array, which decryptPayload splits
        // again.
        assertArrayEquals(bytes, AesCrypto.decryptPayload(AesCrypto.encryptBytes(bytes, key).combined(), key).plainBytes);
    }

    @Test
    public void wrongKeyOrTamperedDataGivesNoPlainText() {
        byte[] key = AesCrypto.generateRandomKey(32);
        byte[] combined = AesCrypto.encryptString("geheim", key).combined();
        assertNull(AesCrypto.decryptPayload(combined, AesCrypto.generateRandomKey(32)));
        // Flipping the lowest bit of the last byte makes decryption return null rather than
        // altered text.
        combined[combined.length - 1] ^= 1;
        assertNull(AesCrypto.decryptPayload(combined, key));
        // Five bytes is shorter than the 12-byte IV alone.
        assertNull(AesCrypto.decryptPayload(new byte[5], key));
        assertNull(AesCrypto.decryptWithIv(new byte[20], new byte[12], new byte[0]));
    }

    @Test
    public void encryptsAndDecryptsFiles() throws Exception {
        byte[] key = AesCrypto.generateRandomKey(32);
        byte[] content = new byte[10_000];
        new Random(1).nextBytes(content);
        File plain = folder.newFile("plain");
        File cipher = folder.newFile("cipher");
        File back = folder.newFile("back");
        Files.write(plain.toPath(), content);
        assertTrue(AesCrypto.encryptFile(plain, cipher, key, 1000));
        // 12 + 10000 + 16 = 10028 bytes, so the file keeps the same IV-first layout as the
        // in-memory payload.
        assertEquals(12 + content.length + 16, cipher.length());
        assertTrue(AesCrypto.decryptFile(cipher, back, key, 1000));
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));
        // The same cipher file under a different random key reports false.
        assertFalse(AesCrypto.decryptFile(cipher, back, AesCrypto.generateRandomKey(32), 1000));
    }
}
