package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.core.activities.KeyCreatedPopupActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.PasswordStorageHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import app.storage.PreferenceStore;
import backend.PracticeBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityKeyTest {

    static KeystoreService keystore() {
        return ServiceLocator.getInstance().getService(KeystoreService.class);
    }

    /** The key a camera reads from the QR code shown (white margin around it, raw data unpacked). */
    static byte[] keyIn(Bitmap qr) throws Exception {
        int m = 40, w = qr.getWidth() + 2 * m, h = qr.getHeight() + 2 * m;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, Color.WHITE);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) px[(y + m) * w + x + m] = qr.getPixel(x, y);
        }
        byte[] raw = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getRawBytes();
        int length = ((raw[0] & 0x0F) << 4) + ((raw[1] & 0xF0) >> 4);
        byte[] key = new byte[length];
        for (int i = 1; i <= length; i++) key[i - 1] = (byte) (((raw[i] & 0x0F) << 4) + ((raw[i + 1] & 0xF0) >> 4));
        return key;
    }

    @Test
    public void firstLoginCreatesAKeyThatIsShownAsQrCodeExportedAndMailed() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        PracticeBackend.Patient eva = Keys.registeredInTheApp(backend);
        Keys.start(TabActivity.class);
        Activity created = Keys.awaitStarted(KeyCreatedPopupActivity.class);
        byte[] key = keystore().secureKey;
        assertEquals(32, key.length);
        assertArrayEquals(key, new PasswordStorageHelper(RuntimeEnvironment.getApplication()).getData("securekey"));
        Keys.await("keystore on the server", () -> eva.settings.containsKey("keystore"));
        assertNotNull(AesCrypto.decryptPayload(AesCrypto.hexToBytes(eva.settings.get("keystore")[0]), key));

        Keys.click(created, "Zum Schlüssel");
        Activity screen = Keys.follow(SettingsSecurityKeyActivity.class);
        Keys.await("QR code", () -> Keys.texts(screen).contains(AesCrypto.toHex(key)));
        Bitmap shown = ((BitmapDrawable) Keys.find(screen, ImageView.class).getDrawable()).getBitmap();
        assertArrayEquals(key, keyIn(shown));

        Keys.click(screen, "Als PDF speichern");
        Keys.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceStore.getDefaultPreferences().getBoolean("qrcode_already_saved", false));

        Keys.click(screen, "Per E-Mail senden");
        Keys.await("mail", () -> !backend.crypto.securityKeyMails.isEmpty());
        assertEquals(AesCrypto.toHex(key), backend.crypto.securityKeyMails.get(0).get("qr_string"));
        assertEquals(eva.id, backend.crypto.securityKeyMails.get(0).get("patient_id"));
        Keys.await("sent", () -> Keys.dialogMessage() != null && Keys.dialogMessage().contains("Der Sicherungsschlüssel wurde"));
    }
}
