/*
 * Drives the app's security-key flows end to end under Robolectric against an in-process
 * PracticeBackend. These flows are creating a key at first sign-in, restoring it on a new device
 * by QR scan or by typed hex, replacing it, and using it for encrypted chat. Each test sets up
 * backend state through the Keys helpers, starts an activity, and waits on UI text or backend
 * records. It then checks the key held by the KeystoreService in the ServiceLocator against what
 * the server and the screens show. keyIn reads a key back out of a rendered QR bitmap with ZXing,
 * and run reduces a CryptoService chain to one Response that can be asserted.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import app.core.Response;
import io.reactivex.rxjava3.core.Observable;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import asymmetric.AsymmetricCryptor;
import backend.ChatEndpoints;
import backend.CryptoEndpoints;
import com.elbetec.praxis_app.chat.ChatFragment;
import org.robolectric.Robolectric;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;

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
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import app.storage.PreferenceStore;
import backend.PracticeBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityKeyTest {

    /**
     * The secureKey it holds is null until a key is created, scanned or typed, as the assertions
     * below rely on.
     */
    static KeystoreService keystore() {
        return ServiceLocator.getInstance().getService(KeystoreService.class);
    }

    /** The key a camera reads from the QR code shown (white margin around it, raw data unpacked). */
    static byte[] keyIn(Bitmap qr) throws Exception {
        // The 40-pixel white border gives the decoder a quiet zone: a 200 by 200 bitmap becomes a
        // 280 by 280 buffer with the code starting at (40, 40).
        int m = 40, w = qr.getWidth() + 2 * m, h = qr.getHeight() + 2 * m;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, Color.WHITE);
        for (int y = 0; y < qr.getHeight(); y++) {
            // Copies the bitmap row by row into the larger buffer, shifted by the margin on both
            // axes, so pixel (0, 0) lands at index 40 * w + 40.
            for (int x = 0; x < qr.getWidth(); x++) px[(y + m) * w + x + m] = qr.getPixel(x, y);
        }
        // the screen's code alone (a search for finder patterns misreads about one random key in 200)
        byte[] raw = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getRawBytes();
        // In byte mode the raw QR data starts with a 4-bit mode indicator and an 8-bit count, so
        // the length straddles the low nibble of raw[0] and the high nibble of raw[1]; raw[0] =
        // 0x42 and raw[1] = 0x0A give (2 << 4) + 0 = 32.
        int length = ((raw[0] & 0x0F) << 4) + ((raw[1] & 0xF0) >> 4);
        byte[] key = new byte[length];
        // Each data byte is split across two raw bytes in the same way: key[i - 1] joins the low
        // nibble of raw[i] with the high nibble of raw[i + 1], so raw must hold at least length +
        // 2 bytes.
        for (int i = 1; i <= length; i++) key[i - 1] = (byte) (((raw[i] & 0x0F) << 4) + ((raw[i + 1] & 0xF0) >> 4));
        return key;
    }

    /**
     * Supplies the CryptoService whose prepare and getKeyBundle chains the restore test evaluates
     * through run.
     */
    static CryptoService crypto() {
        return ServiceLocator.getInstance().getService(CryptoService.class);
    }

    /** Runs the app's chain and gives its first result. */
    static Response run(Observable<?> chain) throws InterruptedException {
        // A one-element array lets both lambdas store whatever they receive, either the item or
        // the error.
        Object[] got = new Object[1];
        // take(1) stops after the first item, so any later emissions of the chain are ignored.
        chain.take(1).subscribe(r -> got[0] = r, e -> got[0] = e);
        // Polls until either callback has fired; a chain that completes without an item leaves
        // got[0] null.
        Keys.await("result", () -> got[0] != null);
        // Errors are rethrown as AssertionError, so a failing chain fails the test instead of
        // being cast to Response.
        if (got[0] instanceof Throwable) throw new AssertionError((Throwable) got[0]);
        return (Response) got[0];
    }

    /** Eva signs in on a new device; the app finds her key missing. */
    static Activity keyMissing(PracticeBackend backend) throws Exception {
        // The patient is signed in without a local key, so TabActivity opens
        // KeyMissingPopupActivity. Waiting for the popup's button text means its views are filled
        // before a test clicks them.
        Keys.signedIn(backend);
        Keys.start(TabActivity.class);
        Activity missing = Keys.awaitStarted(KeyMissingPopupActivity.class);
        Keys.await("key missing", () -> Keys.texts(missing).contains("Schlüssel eingeben"));
        return missing;
    }

    @Test
    public void firstLoginCreatesAKeyThatIsShownAsQrCodeExportedAndMailed() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        PracticeBackend.Patient eva = Keys.registeredInTheApp(backend);
        Keys.start(TabActivity.class);
        Activity created = Keys.awaitStarted(KeyCreatedPopupActivity.class);
        // The key is 32 bytes, the AES-256 key size, and must equal the copy the app stored under
        // "securekey".
        byte[] key = keystore().secureKey;
        assertEquals(32, key.length);
        assertArrayEquals(key, new PasswordStorageHelper(RuntimeEnvironment.getApplication()).getData("securekey"));
        // The encrypted keystore reaches the server asynchronously, so the test waits for the
        // setting before decrypting its first value; a non-null payload shows the local key opens
        // it.
        Keys.await("keystore on the server", () -> eva.settings.containsKey("keystore"));
        assertNotNull(AesCrypto.decryptPayload(AesCrypto.hexToBytes(eva.settings.get("keystore")[0]), key));

        Keys.click(created, "Zum Schlüssel");
        Activity screen = Keys.follow(SettingsSecurityKeyActivity.class);
        // The screen shows the key as hex text; the test waits for that text before reading the
        // ImageView's bitmap.
        Keys.await("QR code", () -> Keys.texts(screen).contains(AesCrypto.toHex(key)));
        Bitmap shown = ((BitmapDrawable) Keys.find(screen, ImageView.class).getDrawable()).getBitmap();
        // Decoding the bitmap as a camera would ties the displayed code to the stored key byte for
        // byte.
        assertArrayEquals(key, keyIn(shown));

        Keys.click(screen, "Als PDF speichern");
        // Confirming the dialog sets qrcode_already_saved, which is checked at once, before
        // waiting for the export's toast.
        Keys.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceStore.getDefaultPreferences().getBoolean("qrcode_already_saved", false));
        // the PDF goes to the app's files; this host has no native PDF writer, and the app says so
        // (a toast of the tabs may come before the export's own)
        Keys.await("export", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fehler beim Erstellen der PDF-Datei"));
        // Exactly one file must be in the external files directory, named with the fixed prefix
        // and a stamp of digits and underscores.
        File[] exported = screen.getExternalFilesDir(null).listFiles();
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().matches("Sicherungsschluessel_kin_[0-9_]+\\.pdf"));

        Keys.click(screen, "Per E-Mail senden");
        // The backend records each mail request; the first must carry the hex key as qr_string and
        // the patient's id.
        Keys.await("mail", () -> !backend.crypto.securityKeyMails.isEmpty());
        assertEquals(AesCrypto.toHex(key), backend.crypto.securityKeyMails.get(0).get("qr_string"));
        assertEquals(eva.id, backend.crypto.securityKeyMails.get(0).get("patient_id"));
        Keys.await("sent", () -> Keys.dialogMessage() != null && Keys.dialogMessage().contains("Der Sicherungsschlüssel wurde"));
    }

    @Test
    public void onAnotherDeviceTheScannedKeyOpensTheEarlierDataAndAWrongOneIsRefused() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        // EarlierDevice supplies the securityKey, chatKey and bundleId that the later assertions
        // compare against.
        Keys.EarlierDevice earlier = Keys.earlierDevice(backend, Keys.doctorKey(backend));
        Activity missing = keyMissing(backend);
        // No key exists locally yet, so the popup's choices are the only way forward.
        assertNull(keystore().secureKey);
        // CAMERA is granted up front, so the permission is already held when the scan activity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Keys.click(missing, "Schlüssel scannen");
        Activity scan = Keys.follow(SettingsSecurityKeyScanActivity.class);
        MyQRCodeView camera = Keys.find(scan, MyQRCodeView.class);
        // A well-formed QR code of another 32-byte key is still reported as handled. The app
        // answers with the wrong-key dialog, and the scan activity stays open.
        assertTrue(camera.onPreviewFrame(Keys.frame(new Writer().encode(AesCrypto.hexToBytes("0f1a25303b46515c67727d88939ea9b4bfcad5e0ebf6010c17222d38434e5964")))));
        assertEquals("Falscher Schlüssel\nMit diesem QR-Code können Ihre Daten nicht geöffnet werden.", Keys.dialogMessage());
        assertFalse(scan.isFinishing());
        // The dialog is dismissed before the next frame arrives, as a user would do.
        Keys.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The earlier device's key ends the scan with result code 1 and installs that key in the
        // KeystoreService.
        assertTrue(camera.onPreviewFrame(Keys.frame(new Writer().encode(earlier.securityKey))));
        assertTrue(scan.isFinishing());
        assertEquals(1, shadowOf(scan).getResultCode());
        assertArrayEquals(earlier.securityKey, keystore().secureKey);
        // The missing-key popup then closes on the scan's result.
        Keys.await("key accepted", missing::isFinishing);

        // the private key stored under the security key, and with it the chat key, open again
        assertEquals(Response.Status.SUCCESS, run(crypto().prepare(null)).status);
        Response bundle = run(crypto().getKeyBundle(earlier.bundleId, null));
        assertArrayEquals(earlier.chatKey, ((CryptoKeyBundle) bundle.find("key_bundle")).getKey());
    }

    @Test
    public void aTypedKeyIsRefusedWhenWrongAndTakenWhenRight() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        Keys.EarlierDevice earlier = Keys.earlierDevice(backend, Keys.doctorKey(backend));
        Activity missing = keyMissing(backend);
        Keys.click(missing, "Schlüssel eingeben");
        Activity input = Keys.follow(SettingsSecurityKeyManualInputActivity.class);
        // A random 32-byte key in hex is well formed, so the refusal tests the key itself and not
        // the input's format.
        Keys.type(input, "Sicherungsschlüssel", AesCrypto.toHex(AesCrypto.generateRandomKey(32)));
        Keys.click(input, "Schlüssel eingeben");
        Keys.await("refusal", () -> "Mit diesem Schlüssel können Ihre Daten nicht geöffnet werden.".equals(Keys.dialogMessage()));
        // A refused key is not kept.
        assertNull(keystore().secureKey);
        Keys.dialogButton(DialogInterface.BUTTON_POSITIVE);

        Keys.type(input, "Sicherungsschlüssel", AesCrypto.toHex(earlier.securityKey));
        Keys.click(input, "Schlüssel eingeben");
        // A correct key closes the input with result code 1, as the scan does.
        Keys.await("key taken", input::isFinishing);
        assertEquals(1, shadowOf(input).getResultCode());
        assertArrayEquals(earlier.securityKey, keystore().secureKey);
        Keys.await("key accepted", missing::isFinishing);
    }

    @Test
    public void aNewKeyInsteadDestroysTheJournalsOnTheServer() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        Keys.EarlierDevice earlier = Keys.earlierDevice(backend, Keys.doctorKey(backend));
        PracticeBackend.Patient eva = backend.findByEmail(Keys.email);
        // the earlier device's logbook, on the server under the lost key
        String token = Keys.post(backend, "patient_api/v1/oauth/token", null, "grant_type=password&email="
                + java.net.URLEncoder.encode(Keys.email, "UTF-8") + "&password=" + Keys.PASSWORD)
                .replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        Keys.post(backend, "patient_api/v1/journals", token, "journal[name]=x&journal[journal_type]=headache");
        // One journal now exists for the patient before the key is replaced.
        assertEquals(1, backend.journals.journalsOf(eva.id).size());
        Activity missing = keyMissing(backend);
        Keys.click(missing, "Neuen Schlüssel erzeugen");
        // Confirming the warning dialog starts the replacement.
        Keys.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the deletion on the server and then for the key-created popup.
        Keys.await("journals destroyed", () -> backend.journals.journalsOf(eva.id).isEmpty());
        Keys.awaitStarted(KeyCreatedPopupActivity.class);
        byte[] key = keystore().secureKey;
        assertEquals(32, key.length);
        // The new key is 32 bytes long and differs from the lost one.
        assertFalse(Arrays.equals(earlier.securityKey, key));
        // Waiting for a value the new key actually decrypts, not just any value, skips the old
        // keystore setting that is still present at first.
        Keys.await("new keystore on the server", () -> eva.settings.get("keystore") != null
                && AesCrypto.decryptPayload(AesCrypto.hexToBytes(eva.settings.get("keystore")[0]), key) != null);
    }

    @Test
    public void chatsGoUnderKeyBundlesThatTheOtherSideUnwraps() throws Exception {
        PracticeBackend backend = TestMyApplication.backend();
        KeyPair doctor = Keys.doctorKey(backend);
        PracticeBackend.Patient eva = Keys.registeredInTheApp(backend);
        Keys.securityKeyStored(backend, eva);
        ChatFragment chat = new ChatFragment();
        // A bare FragmentActivity hosts the fragment; commitNow attaches it synchronously, so its
        // EditText exists before the test looks it up.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        Keys.find(host, EditText.class).setText("Hallo Praxis");
        Keys.click(host, "Senden");

        // the app made a key bundle for the doctor from the doctor's public key and stored it
        Keys.await("chat upload", () -> backend.chats.of(eva.id).size() == 1);
        ChatEndpoints.ChatEntry sent = backend.chats.of(eva.id).get(0);
        assertTrue(sent.encrypted);
        // The doctor's private key unwraps the bundle named by the entry's keyBundleId, and the
        // chat key it yields decrypts the hex content back to the typed text.
        byte[] chatKey = Keys.doctorUnwraps(backend, Long.parseLong(sent.keyBundleId), doctor);
        // Read before the answer is built, because the answer's bundle wraps its key for this
        // record too.
        long doctorKeyId = backend.crypto.currentKey("User", "11").id;
        AsymmetricCryptor rsa = new AsymmetricCryptor();
        assertEquals("Hallo Praxis", AesCrypto.decryptHexString(sent.content, chatKey).toText());

        // the doctor answers under a bundle of its own for the patient's public key: the app reads it back
        byte[] answerKey = AesCrypto.generateRandomKey(32);
        Map<Long, String> wrapped = new LinkedHashMap<>();
        CryptoEndpoints.PublicKeyRecord evasKey = backend.crypto.currentKey("Patient", eva.id);
        wrapped.put(evasKey.id, AesCrypto.toHex(rsa.encrypt(answerKey, rsa.importPublicKey(evasKey.pem))));
        wrapped.put(doctorKeyId, AesCrypto.toHex(rsa.encrypt(answerKey, doctor.getPublic())));
        // The bundle is stored under the same "User" "11" owner whose current key provided
        // doctorKeyId.
        long answerBundle = backend.crypto.addKeyBundle("User", "11", wrapped);
        backend.chats.writeEncrypted(eva.id, AesCrypto.encryptString("Ihr Rezept liegt bereit.", answerKey).toHexString(), answerBundle);
        // Calling onResume by hand makes the fragment read the chat again. The answer text can
        // appear only after the app has unwrapped answerKey from its own entry in the bundle.
        chat.onResume();
        Keys.await("answer", () -> Keys.texts(host).contains("Ihr Rezept liegt bereit."));
    }
}
