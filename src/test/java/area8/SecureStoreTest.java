/*
 * Checks that PasswordStorageHelper keeps a byte value under a name, so that a fresh helper on the
 * same context reads it back as it would after a restart, while the plain settng preferences file
 * never holds it. AndroidKeyStoreProvider is installed before each test. One test removes the
 * provider during the write and installs it again before the read. Another test stores a value too
 * long to keep and expects only that value to read back as null.
 */
package area8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidkeystore.AndroidKeyStoreProvider;

import com.elbetec.praxis_app.utils.PasswordStorageHelper;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    @Before
    public void keyStore() {
        // Installs the keystore provider the helper depends on; the second test removes it again
        // by NAME for a single write.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void securityKeyIsKeptEncryptedUnderTheKeyStoreKey() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        new PasswordStorageHelper(context).setData("securekey", key);

        // a new helper (as after a restart) reads it back; nothing lies in the plain file
        assertArrayEquals(key, new PasswordStorageHelper(context).getData("securekey"));
        assertFalse(context.getSharedPreferences("settng", Context.MODE_PRIVATE).contains("securekey"));
        // After remove, a later helper must read null, so the removal persists beyond the helper
        // instance that made it.
        new PasswordStorageHelper(context).remove("securekey");
        assertNull(new PasswordStorageHelper(context).getData("securekey"));
    }

    @Test
    public void aKeyKeptWithoutTheKeyStoreIsStillReadOnceTheKeyStoreIsBack() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        // Without the provider, setData has to store the value some other way, and reinstalling
        // the provider before the read checks that this stored form can still be read back.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        new PasswordStorageHelper(context).setData("securekey", key);
        AndroidKeyStoreProvider.install();

        assertArrayEquals(key, new PasswordStorageHelper(context).getData("securekey"));
    }

    @Test
    public void aValueTooLongToKeepLeavesTheOtherValuesReadable() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        PasswordStorageHelper store = new PasswordStorageHelper(context);
        store.setData("securekey", key);
        // The oversized value must not spoil the first one: it reads back as null, while the
        // earlier key stays readable from a new helper.
        store.setData("other", new byte[300]);

        assertNull(store.getData("other"));
        assertArrayEquals(key, new PasswordStorageHelper(context).getData("securekey"));
    }
}
