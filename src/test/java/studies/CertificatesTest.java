/*
 * Drives the vaccination certificate flow end to end under Robolectric. A services tab opens the
 * certificate list, a person is picked, a QR code reaches the scan screen as a camera frame, and
 * the result is checked on the server record and on screen. frame renders text as a QR bitmap,
 * readableCertificate picks a certificate the reader decodes, and scan passes it through the scan
 * activity back to the user screen. Both tests first let the app create its security key, since
 * the stored certificate is encrypted with it and decrypted here to compare.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.corona.controller.VaccertListContoller;
import com.elbetec.praxis_app.corona.controller.VaccertUserController;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import qrreader.QRCodeReaderView;

/** Vaccination certificates scanned, stored encrypted for a patient, shown. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {

    /** The camera frame the scan stand-in sees: 3 px a module, white quiet zone. */
    static Bitmap frame(String text) throws Exception {
        // Width and height 0 let the writer pick the smallest size the code needs.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // s is pixels per module and q the added white border in modules, so a 21-module matrix
        // gives (21 + 8) * 3 = 87 pixels a side.
        int s = 3, q = 4, w = (m.getWidth() + 2 * q) * s, h = (m.getHeight() + 2 * q) * s;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each pixel maps back to its module. At x = 12, 12 / 3 - 4 = 0 is the first
                // module, while every x below 12 falls into the border and stays white.
                int mx = x / s - q, my = y / s - q;
                px[y * w + x] = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my) ? Color.BLACK : Color.WHITE;
            }
        }
        // The pixels are row-major, y * w + x, matching createBitmap's layout with a row stride of
        // w.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Depth-first search for the first ImageView showing a BitmapDrawable; returns null if the
     * tree holds none.
     */
    static Bitmap shownBitmap(android.view.View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            Bitmap b = shownBitmap(((android.view.ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /** Scans text with the scan screen the button starts and hands its result back. */
    /** A fully vaccinated certificate the camera reads (the scanner's search for finder patterns misreads about one random code in 100). */
    static String readableCertificate(VaccertUserController user, String last, String first, String birthday) throws Exception {
        // A separate reader on the user screen, with a listener that does nothing and its camera
        // started, tries each candidate frame before the real scan.
        QRCodeReaderView probe = new QRCodeReaderView(user);
        probe.setOnQRCodeReadListener((text, points) -> { });
        probe.startCamera();
        String code;
        // Each call signs with a new key, so every attempt gives a different code. The loop keeps
        // making certificates until onPreviewFrame reports a read.
        do code = CertificateCodecTest.certificate(last, first, birthday, 2, 2); while (!probe.onPreviewFrame(frame(code)));
        return code;
    }

    static void scan(VaccertUserController user, String text) throws Exception {
        ((GreenButton) ReflectionHelpers.getField(user, "scanQRBtn")).performClick();
        // The pending for-result intent is used to build QRScanController exactly as the app
        // requested it.
        Intent open = shadowOf(user).getNextStartedActivityForResult().intent;
        QRScanController scanner = Robolectric.buildActivity(QRScanController.class, open).setup().get();
        QRCodeReaderView reader = Practice.find(scanner.getWindow().getDecorView(), QRCodeReaderView.class);
        // The reader must decode the frame, which sets the scan screen's result.
        assertTrue(reader.onPreviewFrame(frame(text)));
        // receiveResult delivers the scan screen's result code and data to the user screen for the
        // request it opened.
        shadowOf(user).receiveResult(open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void parentListsKidsFirstAndAScannedCertificateIsStoredEncryptedAndShown() throws Exception {
        Map<String, String> kid = new LinkedHashMap<>();
        // The callback adjusts the patient before the test: a parent relation, plus one kid with
        // id 7001.
        Practice p = new Practice(patient -> {
            patient.fields.put("kids_relation", "Elternteil");
            kid.put("id", "7001");
            kid.put("first_name", "Mia");
            kid.put("last_name", "Muster");
            kid.put("birthday", "12.03.2019");
            patient.kids.add(kid);
        });
        // the first sign-in makes the security key
        PreferenceStore.getDefaultPreferences().edit().putBoolean(KeystoreService.ALLOW_GENERATE_NEW_KEY, true).commit();
        KeystoreService keys = ServiceLocator.getInstance().getService(KeystoreService.class);
        // With key generation allowed, the remote status check creates the key; the wait holds
        // until the key can be used.
        keys.checkRemoteStatus();
        Practice.waitFor(() -> keys.getSubject().getValue().canBeUsed());

        ServicesFragment tab = Practice.servicesTab();
        ListView services = Practice.list(tab.getView());
        // The row is looked up by its key. The click passes that index as both position and id,
        // with no row view.
        int row = Practice.row((ListAdapter) services.getAdapter(), "corona_service_name");
        services.performItemClick(null, row, row);
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume what
        // getNextStartedActivity takes on the next line.
        Practice.waitFor(() -> shadowOf(tab.getActivity()).peekNextStartedActivity() != null);
        Intent next = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(VaccertListContoller.class.getName(), next.getComponent().getClassName());

        // the patients come first, then the account's owner
        VaccertListContoller list = Robolectric.buildActivity(VaccertListContoller.class, next).setup().get();
        ListView people = Practice.list(list.getWindow().getDecorView());
        // The list fills from a background load, so four rows are awaited before rows 1 and 3 are
        // read.
        Practice.waitFor(() -> people.getAdapter().getCount() == 4);
        assertTrue(Practice.texts(people.getAdapter().getView(1, null, people)).contains("Mia Muster *"));
        assertTrue(Practice.texts(people.getAdapter().getView(3, null, people)).contains("Erika Muster"));
        people.performItemClick(null, 1, 1);
        Intent forKid = shadowOf(list).getNextStartedActivity();
        // Picking the kid's row passes the kid's id, 7001, as patientId.
        assertEquals("7001", forKid.getStringExtra("patientId"));

        // Camera permission is granted before the user screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VaccertUserController user = Robolectric.buildActivity(VaccertUserController.class, forKid).setup().get();
        String code = readableCertificate(user, "Muster", "Mia", "2019-03-12");
        scan(user, code);

        // stored for the kid on the server, encrypted with the security key
        Practice.waitFor(() -> kid.get("properties") != null && !kid.get("properties").isEmpty());
        assertFalse(kid.get("properties").contains("HC1:")); // (no ':' in Base64)
        // Decrypting with the app's own key and parsing the form values recovers the exact scanned
        // text under corona_code.
        String stored = AesCrypto.decryptBase64(kid.get("properties"), keys.secureKey).toText();
        assertEquals(code, json.FormValues.parse(stored).getObject("corona_code").asString());

        // shown with its name, dates, doses and as a QR code again
        Practice.waitFor(() -> Practice.texts(user.root.view).contains("2/2"));
        String shown = Practice.texts(user.root.view);
        assertTrue(shown, shown.contains("Muster, Mia") && shown.contains("2019-03-12") && shown.contains("2021-06-01"));
        // The product and maker texts are checked with the trailing '|' the screen shows after
        // each.
        assertTrue(shown, shown.contains("Comirnaty|") && shown.contains("BioNTech Manufacturing GmbH|"));
        Bitmap qr = shownBitmap(user.root.view);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        // The shown QR bitmap is read back into pixels and decoded. PURE_BARCODE tells the reader
        // the image is a clean, unrotated code, and the result must equal the scanned text.
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());

        // a code that is no certificate is refused with its message
        scan(user, "https://example.org/kein-zertifikat");
        Practice.waitFor(() -> Practice.texts(user.root.view).contains("Kein Impfzertifikat"));
        assertFalse(Practice.texts(user.root.view).contains("2/2"));
    }

    @Test
    public void aCertificateScannedForTheAccountKeepsTheAccountsOtherProperties() throws Exception {
        // Here no kid is added to the patient.
        Practice p = new Practice(patient -> patient.fields.put("kids_relation", "Elternteil"));
        PreferenceStore.getDefaultPreferences().edit().putBoolean(KeystoreService.ALLOW_GENERATE_NEW_KEY, true).commit();
        KeystoreService keys = ServiceLocator.getInstance().getService(KeystoreService.class);
        keys.checkRemoteStatus();
        Practice.waitFor(() -> keys.getSubject().getValue().canBeUsed());
        // the account already holds a property of its own, encrypted with the security key
        String note = AesCrypto.encryptString("{\"note\":\"Penicillin-Allergie\"}", keys.secureKey).toBase64String();
        p.patient.fields.put("properties", note);
        AccountSource accounts = ServiceLocator.getInstance().getService(AccountSource.class);
        // The account is reloaded until the app sees the note, so the scan starts from an account
        // that already holds it and the save can show whether the note is kept.
        Practice.waitFor(() -> {
            accounts.reload();
            return !accounts.lastKnownAccount.properties.isEmpty();
        });

        ServicesFragment tab = Practice.servicesTab();
        ListView services = Practice.list(tab.getView());
        int row = Practice.row((ListAdapter) services.getAdapter(), "corona_service_name");
        services.performItemClick(null, row, row);
        Practice.waitFor(() -> shadowOf(tab.getActivity()).peekNextStartedActivity() != null);
        VaccertListContoller list = Robolectric.buildActivity(VaccertListContoller.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        ListView people = Practice.list(list.getWindow().getDecorView());
        Practice.waitFor(() -> people.getAdapter().getCount() > 0);
        // The owner is the list's last row, after any patients.
        int owner = people.getAdapter().getCount() - 1;
        assertTrue(Practice.texts(people.getAdapter().getView(owner, null, people)).contains("Erika Muster"));
        people.performItemClick(null, owner, owner);
        Intent forOwner = shadowOf(list).getNextStartedActivity();
        // The owner is picked with an empty patientId, unlike a kid's numeric id.
        assertEquals("", forOwner.getStringExtra("patientId"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VaccertUserController user = Robolectric.buildActivity(VaccertUserController.class, forOwner).setup().get();
        String code = readableCertificate(user, "Muster", "Erika", "1985-07-01");
        scan(user, code);

        // stored with the account's other property, not in its place
        Practice.waitFor(() -> !note.equals(p.patient.get("properties")));
        json.FormValues stored = json.FormValues.parse(AesCrypto.decryptBase64(p.patient.get("properties"), keys.secureKey).toText());
        assertEquals(code, stored.getObject("corona_code").asString());
        // Both keys in the decrypted values show that the scan was merged into the properties
        // rather than replacing them.
        assertEquals("Penicillin-Allergie", stored.getObject("note").asString());
    }
}
