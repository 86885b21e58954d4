/*
 * Holds the shared static steps of the security-key tests. Accounts are made either through the
 * app's AccountSource (create or login, then confirm the address on the backend and reload the
 * account) or by posting forms straight to the backend, leaving data as an earlier device would.
 * Key helpers make RSA pairs, register PEM public keys and unwrap key bundles as the doctor would.
 * await drives Robolectric's main looper until a condition holds, because the app's io threads
 * post their results back to it, and the view helpers walk the whole tree to type, click and read
 * dialogs. email is shared state: registeredInTheApp and earlierDevice set it and signedIn reads
 * it, so one of them must run first.
 */
package crypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.utils.KeystoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.crypto.AesCrypto;
import asymmetric.AsymmetricCryptor;
import com.google.zxing.common.BitMatrix;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.Response;
import de.elbetec.libs.layout.ThemedTouchView;
import app.core.ServiceLocator;
import backend.CryptoEndpoints;
import backend.PracticeBackend;

/** Shared steps of the security key tests: an account, waiting for the app's threads, the views. */
public final class Keys {
    /** Eva's address in this test (the backend stand-in lives as long as the test JVM). */
    static String email;
    /**
     * The same password is used by app registration, the form post in earlierDevice and signedIn,
     * so all three match.
     */
    static final String PASSWORD = "geheim123";

    private Keys() {
    }

    /** Runs the main looper until the condition holds (the app's io threads post back to it). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Deadline of 20000 ms. The condition is checked after each idle, so a result posted by a
        // background thread is seen once the looper runs its task.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Checked after the condition, so a condition that turns true on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Registers through the app (as its registration's last step does), which signs in. */
    public static PracticeBackend.Patient registeredInTheApp(PracticeBackend backend) throws Exception {
        // nanoTime makes each address unique within the JVM, so repeated calls against the same
        // long-lived backend make new patients.
        email = "eva" + System.nanoTime() + "@example.org";
        Account acc = new Account();
        acc.firstName = "Eva";
        acc.lastName = "Muster";
        acc.email = email;
        acc.password = PASSWORD;
        acc.role = "parent";
        acc.doctor = new Doctor();
        // User 11 is the doctor whose public key doctorKey registers.
        acc.doctor.userID = "11";
        return signIn(backend, ServiceLocator.getInstance().getService(AccountSource.class).create(acc));
    }

    /**
     * Her security key, made on first use, is stored on the server (as it is a while after she
     * registered). The app's own checks of it that run together before that upload can each make a
     * key, or find none and wait for good (KeystoreService); the first encrypted step would meet them.
     */
    public static void securityKeyStored(PracticeBackend backend, PracticeBackend.Patient eva) throws InterruptedException {
        // Getting the service creates it, which sets the key's creation and upload going in the
        // background.
        ServiceLocator.getInstance().getService(KeystoreService.class);
        await("keystore on the server", () -> {
            // Locks the backend object while reading settings, which another thread fills in when
            // the upload arrives.
            synchronized (backend) {
                return eva.settings.containsKey("keystore");
            }
        });
    }

    /** Signs in on this device with the account made before (e.g. on another device). */
    static PracticeBackend.Patient signedIn(PracticeBackend backend) throws Exception {
        return signIn(backend, ServiceLocator.getInstance().getService(AccountSource.class).login(email, PASSWORD));
    }

    private static PracticeBackend.Patient signIn(PracticeBackend backend, io.reactivex.rxjava3.core.Observable<Response> call) throws Exception {
        // Waiting first lets the account reload, started when AccountSource is made, finish so it
        // cannot overlap this sign-in.
        TestMyApplication.awaitBackgroundWork();
        Object[] got = new Object[1];
        // The one-element array carries either the result or the error out of the lambdas; await
        // polls it until one arrives.
        call.subscribe(r -> got[0] = r, e -> got[0] = e);
        await("sign-in", () -> got[0] != null);
        // An error, or a Response whose status is not SUCCESS, fails with the response's key or
        // the exception in the message.
        if (!(got[0] instanceof Response) || ((Response) got[0]).status != Response.Status.SUCCESS) {
            throw new AssertionError("sign-in: " + (got[0] instanceof Response ? ((Response) got[0]).key : got[0]));
        }
        // she confirmed her address; the app reloads her account
        backend.confirmEmail(email);
        // Cleared so the second await waits for the reload's own result rather than the sign-in's.
        got[0] = null;
        ServiceLocator.getInstance().getService(AccountSource.class).reloadRX().subscribe(r -> got[0] = r, e -> got[0] = e);
        await("account", () -> got[0] != null);
        // Returns the backend's record, so tests can read and change the patient's server-side
        // data directly.
        return backend.findByEmail(email);
    }

    /** The practice's doctor (user 11) has a key pair; its public key is on the server. */
    public static KeyPair doctorKey(PracticeBackend backend) {
        // A fresh pair on each call; only the public half goes to the server, and the caller keeps
        // the private half for doctorUnwraps.
        KeyPair kp = new AsymmetricCryptor().generateKeyPair();
        backend.crypto.addPublicKey("User", "11", pem(kp));
        return kp;
    }

    /** The doctor's side: the key of a key bundle, unwrapped with the doctor's private key. */
    public static byte[] doctorUnwraps(PracticeBackend backend, long keyBundleId, KeyPair doctor) {
        // The bundle maps public-key ids to wrapped keys. The doctor's entry is found through the
        // id of user 11's current key, then hex-decoded and RSA-decrypted with the private key.
        CryptoEndpoints.KeyBundle bundle = backend.crypto.keyBundles.get(keyBundleId);
        return new AsymmetricCryptor().decrypt(AesCrypto.hexToBytes(
                bundle.wrappedKeys.get(backend.crypto.currentKey("User", "11").id).keyEnc), doctor.getPrivate());
    }

    static String pem(KeyPair kp) {
        // Base64 of the exported public key between PEM header and footer lines; no line wrapping
        // is added here.
        return "-----BEGIN PUBLIC KEY-----\n" + AesCrypto.encodeBase64(new AsymmetricCryptor().exportPublicKey(kp.getPublic()))
                + "\n-----END PUBLIC KEY-----";
    }

    /** What the patient's first device left on the server, all under its security key. */
    static final class EarlierDevice {
        // a key whose camera frame the scanner reads (it misreads about one random key in 200)
        final byte[] securityKey = AesCrypto.hexToBytes("f0e9e2dbd4cdc6bfb8b1aaa39c958e878079726b645d564f48413a332c251e17");
        final KeyPair keyPair = new AsymmetricCryptor().generateKeyPair();
        final byte[] chatKey = AesCrypto.generateRandomKey(32);
        /**
         * Filled in by earlierDevice once the bundle is stored.
         */
        long bundleId;
    }

    /**
     * Eva registered and used the app on another device: her keystore and private key are stored
     * encrypted with her security key, and a chat key is wrapped for her and her doctor.
     */
    static EarlierDevice earlierDevice(PracticeBackend backend, KeyPair doctor) throws Exception {
        email = "eva" + System.nanoTime() + "@example.org";
        // Only the email is URL-encoded; user_id 11 links the patient to the doctor whose key
        // doctorKey registered.
        String body = "patient[email]=" + URLEncoder.encode(email, "UTF-8") + "&patient[password]=" + PASSWORD
                + "&patient[first_name]=Eva&patient[last_name]=Muster&patient[user_id]=11";
        // Posted with no token, as a client that is not signed in.
        post(backend, "patient_api/v1/patients", null, body);
        backend.confirmEmail(email);
        PracticeBackend.Patient eva = backend.findByEmail(email);
        EarlierDevice d = new EarlierDevice();
        AsymmetricCryptor rsa = new AsymmetricCryptor();
        // The keystore setting is a pair: the hex ciphertext of an empty JSON object under the
        // security key, and a Unix time in seconds from one hour ago (now/1000 minus 3600).
        eva.settings.put("keystore", new String[]{AesCrypto.encryptString("{}", d.securityKey).toHexString(),
                String.valueOf(System.currentTimeMillis() / 1000 - 3600)});
        long mine = backend.crypto.addPublicKey("Patient", eva.id, pem(d.keyPair));
        // The private key is stored only as ciphertext under the security key, so a new device
        // needs that key to recover it.
        backend.crypto.publicKeys.get(mine).privateCiphertext =
                AesCrypto.encryptBytes(rsa.exportPrivateKey(d.keyPair.getPrivate()), d.securityKey).toHexString();
        // LinkedHashMap keeps insertion order: the patient's own key first, then the doctor's.
        Map<Long, String> wrapped = new LinkedHashMap<>();
        wrapped.put(mine, AesCrypto.toHex(rsa.encrypt(d.chatKey, d.keyPair.getPublic())));
        // Keyed by the id of user 11's current key, so doctorKey must have run before this call.
        wrapped.put(backend.crypto.currentKey("User", "11").id, AesCrypto.toHex(rsa.encrypt(d.chatKey, doctor.getPublic())));
        d.bundleId = backend.crypto.addKeyBundle("Patient", eva.id, wrapped);
        return d;
    }

    /** A form POST to the stand-in as another client sends it (bearer token or none); its answer. */
    static String post(PracticeBackend backend, String path, String token, String body) throws Exception {
        // Uses the plain base URL, not the HTTPS one, with the path appended after a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written before the response code is requested, which is what sends the POST.
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Integer division groups status codes: 200 and 201 give 2 and pass, while 302 gives 3 and
        // 422 gives 4, and both fail.
        if (c.getResponseCode() / 100 != 2) throw new AssertionError(path + ": " + c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A camera frame showing the QR code (4 px a module, white quiet zone). */
    static Bitmap frame(BitMatrix m) {
        // s is pixels per module and q is the quiet zone in modules on each side.
        int s = 4, q = 4;
        // For example, a 21×21 matrix gives (21 + 8) × 4 = 116 pixels a side.
        int w = (m.getWidth() + 2 * q) * s, h = (m.getHeight() + 2 * q) * s;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Maps a pixel back to its module: x = 16 gives 16/4 − 4 = 0, the first column,
                // while x = 0 to 15 give negative indices inside the quiet zone.
                int mx = x / s - q, my = y / s - q;
                // The bounds checks short-circuit, so m.get is never called outside the matrix and
                // the border stays white.
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                b.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    static <T extends Activity> T start(Class<T> cls) {
        // Built from an explicit intent for the class with no extras.
        T a = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The next activity the app started, started in turn (with the intent it was given). */
    static Activity follow(Class<? extends Activity> expected) throws Exception {
        Intent next;
        do {
            // Pops intents in order and discards those of other classes until the expected class
            // appears; running out fails the test.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) throw new AssertionError("no " + expected.getSimpleName() + " started");
        } while (!expected.getName().equals(next.getComponent().getClassName()));
        Activity a = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits for the app to start the screen, then starts it. */
    static Activity awaitStarted(Class<? extends Activity> expected) throws Exception {
        // Popped intents are kept because each can be popped only once; the lambda drains all new
        // ones on every pass.
        List<Intent> seen = new ArrayList<>();
        await(expected.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                seen.add(i);
            }
            for (Intent s : seen) {
                // Intents without a component are skipped.
                if (s.getComponent() != null && expected.getName().equals(s.getComponent().getClassName())) return true;
            }
            return false;
        });
        for (Intent s : seen) {
            // Starts the first matching intent, in the order the app started them.
            if (expected.getName().equals(s.getComponent().getClassName())) {
                Activity a = Robolectric.buildActivity(expected, s).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return a;
            }
        }
        // Not reached after await returns normally, since that means a match is in seen.
        throw new AssertionError();
    }

    /**
     * Unlike the walk in StartPathTest, this one includes hidden views; callers filter with
     * isShown where they need to.
     */
    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            // isShown needs the view and all its ancestors visible, so text in hidden parts is
            // left out; text is not lowercased here.
            if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    static <T extends View> T find(Activity a, Class<T> type) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            // Returns the first match in depth-first order, whether shown or not.
            if (type.isInstance(v)) return type.cast(v);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types into the field with the hint. */
    static void type(Activity a, String hint, String text) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches the hint exactly; the first such EditText gets the text through setText,
            // with no key events.
            if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().equals(hint)) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** Clicks the shown view with the text (or its nearest clickable parent). */
    static void click(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
                View c = v;
                // Walks up from the text to the nearest ancestor that has a click listener or is a
                // ThemedTouchView. Reaching the root without one makes c null, and the search goes
                // on with later views.
                while (c != null && !c.hasOnClickListeners() && !(c instanceof ThemedTouchView)) {
                    c = c.getParent() instanceof View ? (View) c.getParent() : null;
                }
                if (c == null) continue;
                // performClick is used when there is a listener; a ThemedTouchView without one
                // gets a synthetic down and up at (1, 1).
                if (c.hasOnClickListeners()) {
                    c.performClick();
                } else {
                    // a tap on a view that reports its clicks as a stream
                    c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    c.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                }
                // Runs the main-thread work the click posted before the caller checks the results.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists every shown text, to help find the label that was expected.
        throw new AssertionError("no view shows '" + text + "' in " + texts(a));
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so after one of its buttons closes it, this returns
        // null.
        if (d == null || !d.isShowing()) return null;
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** Clicks the button of the dialog shown last. */
    static void dialogButton(int which) {
        // which takes a DialogInterface button constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
