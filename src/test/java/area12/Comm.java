/*
 * Test harness for the area12 tests. Constructing it starts a PracticeBackend, points the app's
 * networking service at it, registers and signs in a patient, and installs a file-type checker, so
 * a test begins on a signed-in app. Its static helpers run the main looper until a condition
 * holds, host fragments, read and search view trees, send taps, register a PDF viewer and read the
 * file that a started view intent received. waitFor underlies nearly every step, because results
 * come from background work and the main looper advances only when it is idled.
 */
package area12;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Shared by the area12 job tests: a signed-in patient (with a kid) against the backend stand-in. */
class Comm {
    final PracticeBackend backend;
    final PracticeBackend.Patient patient;

    Comm() throws Exception {
        this(false);
    }

    /** inApp: she registers in the app (which signs her in and makes her security key), without kids. */
    Comm(boolean inApp) throws Exception {
        // FileProvider keeps each authority's folders for the process; each test has other folders
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The base URL is set before any sign-in call, so the app talks to this backend.
        backend = PracticeBackend.start();
        ((NetworkingService) ServiceLocator.getInstance().getService(NetworkingService.class)).setApiBaseUrl(backend.baseUrl());
        String email = "eva" + System.nanoTime() + "@example.org";
        AccountSource accounts = ServiceLocator.getInstance().getService(AccountSource.class);
        final boolean[] done = {false};
        if (inApp) {
            com.elbetec.praxis_app.account.model.Account acc = new com.elbetec.praxis_app.account.model.Account();
            acc.firstName = "Eva";
            acc.lastName = "Muster";
            acc.email = email;
            acc.password = "geheim123";
            acc.role = "parent";
            acc.doctor = new com.elbetec.praxis_app.account.model.Doctor();
            acc.doctor.userID = "11";
            // Pending background work is awaited before create; both completion and error end the
            // wait, and the assertion further down catches a failed sign-in.
            com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
            accounts.create(acc).subscribe(x -> { }, e -> done[0] = true, () -> done[0] = true);
            waitFor(() -> done[0]);
            // The backend marks the address confirmed after the app has registered it.
            backend.confirmEmail(email);
        } else {
            // The form post registers the patient with doctor user 11 and one kid, then the app
            // logs in with the same credentials.
            post("patient_api/v1/patients", "patient[email]=" + email + "&patient[password]=geheim123&patient[user_id]=11"
                    + "&patient[first_name]=Eva&patient[last_name]=Muster&kid[first_name]=Paul&kid[last_name]=Muster");
            com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
            accounts.login(email, "geheim123")
                    .subscribe(x -> { }, e -> done[0] = true, () -> done[0] = true);
            waitFor(() -> done[0]);
        }
        patient = backend.findByEmail(email);
        // Both paths end their wait on error too, so a failed registration or login shows up here.
        assertTrue(((AccountSource) ServiceLocator.getInstance().getService(AccountSource.class)).lastKnownAccount != null);
        // Made once per process and reused, then put into the service locator again under the type
        // key each time, so every test's fresh services find the same checker.
        if (fileTypes == null) fileTypes = new CheckFileTypeService(org.robolectric.RuntimeEnvironment.getApplication());
        ServiceLocator.getInstance().put("TypeKey_" + CheckFileTypeService.class.getName(), fileTypes);
        // Waits until the checker's lists have been filled in the background, before any test
        // sends a file.
        waitFor(() -> !fileTypes.getAllowedExtensions().isEmpty());
    }

    /**
     * The app makes one file-type checker per process and fills its lists once, in the background,
     * from the asset (only while its static maps are empty); the tests' fresh services keep that one.
     */
    private static CheckFileTypeService fileTypes;

    String kidId() {
        // With inApp no kid is registered, so there is no first kid to read.
        return patient.kids.get(0).get("id");
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.replace("@", URLEncoder.encode("@", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or more fails the test.
        assertTrue(c.getResponseCode() < 300);
    }

    /** Runs the main looper until the condition holds (background calls go to the stand-in). */
    static void waitFor(BooleanSupplier condition) {
        // Fails with timed out after 10 seconds; each round idles the main looper and sleeps 20 ms
        // so background threads can deliver their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A last idle runs UI work posted by the step that made the condition true, including the
        // case where it held at once.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static FragmentActivity host(Fragment fragment) {
        // setup takes the activity through create, start and resume; commitNow adds the fragment
        // at once, so its view exists when host returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** The texts a view shows (all its TextViews). */
    static String texts(View v) {
        // Buttons and edit fields are TextViews too; each text ends with a bar, e.g. "Hi|12:00|"
        // for two labels.
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A finger tap (down and up) on a view, for views that react to touches only. */
    static void tap(View v) {
        // Down at time 0 and up 10 ms later, both at point (1, 1) of the view, dispatched straight
        // to the view.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The nearest view of a class around the shown text (the text's view or a parent). */
    static <T extends View> T around(View root, String text, Class<T> cls) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so the first view whose text
        // contains the text is taken; get(0) throws when none does, and the walk up fails if no
        // ancestor has the class.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!cls.isInstance(v)) v = (View) v.getParent();
        return cls.cast(v);
    }

    /** The device has an app that views PDFs. */
    static void pdfViewerInstalled() {
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.Main";
        // Makes the package manager resolve ACTION_VIEW with type application/pdf to this made-up
        // viewer.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }

    /** The file a started viewer (through the chooser) was given, with its action and type checked. */
    static byte[] viewed(android.content.Intent chooser, String action, String type) throws Exception {
        // The started intent is a chooser, and the actual request sits in its EXTRA_INTENT.
        android.content.Intent opened = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(opened.toString(), action.equals(opened.getAction())
                && type.equals(opened.resolveType(org.robolectric.RuntimeEnvironment.getApplication())));
        // A view request carries the file as its data URI, a send request as EXTRA_STREAM.
        android.net.Uri uri = action.equals(android.content.Intent.ACTION_VIEW) ? opened.getData() : opened.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        try (java.io.InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** All views of a class under v, in tree order. */
    @SuppressWarnings("unchecked")
    static <T extends View> java.util.List<T> all(View v, Class<T> cls) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // Pre-order: v itself comes before its descendants.
        if (cls.isInstance(v)) found.add((T) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first; v itself counts, and null means no view of the class is under v.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
