/*
 * Registers a patient with the practice backend over its HTTP API, signs that patient in through
 * the app, and gives the studies tests helpers that drive Robolectric's paused main looper and
 * search view trees. The constructor must run first in a test because it points the app's
 * networking service at the backend before logging in, so screens built later by servicesTab()
 * talk to that backend. Both idle and waitFor advance the main looper in 100 ms steps and sleep
 * briefly, so results posted from background threads get run. The tree helpers walk depth first
 * and return the first match.
 */
package studies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.core.ServiceLocator;

import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.services.ServicesFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;

/** The practice's side and a signed-in patient, for the studies tests. */
class Practice {
    static final String EMAIL = "erika@example.org";
    final PracticeBackend backend;
    final PracticeBackend.Patient patient;

    Practice() throws Exception {
        // Uses a practice side that does nothing, so only the registered, signed-in patient
        // exists.
        this(p -> { });
    }

    /** practiceSide sets up the patient (kids, relation) before the sign-in. */
    Practice(java.util.function.Consumer<PracticeBackend.Patient> practiceSide) throws Exception {
        FormStackTest.loadTheme();
        backend = PracticeBackend.start();
        // Only the email is URL-encoded, because the other values hold no characters that need
        // escaping.
        String form = "patient[email]=" + URLEncoder.encode(EMAIL, "UTF-8") + "&patient[password]=geheim1234"
                + "&patient[user_id]=11&patient[first_name]=Erika&patient[last_name]=Muster";
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/patient_api/v1/patients").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 201 Created stops the setup here, before findByEmail looks up the
        // patient.
        if (c.getResponseCode() != 201) throw new AssertionError("register: " + c.getResponseCode());
        patient = backend.findByEmail(EMAIL);
        // Runs after registration but before login, so what it adds to the patient is already on
        // the server when the app signs in and syncs.
        practiceSide.accept(patient);
        // Must be set before login, or the sign-in request would not reach this backend.
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        java.util.List<Object> done = new java.util.ArrayList<>();
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        ServiceLocator.getInstance().getService(AccountSource.class).login(EMAIL, "geheim1234").subscribe(done::add);
        // Polls for up to 30 s of wall time, stepping the looper 100 ms per pass so that callbacks
        // posted to the main thread, including the login's result, can run. The list stays empty
        // until login emits.
        for (long end = System.currentTimeMillis() + 30000; done.isEmpty() && System.currentTimeMillis() < end; ) idle(1);
        if (done.isEmpty()) throw new AssertionError("not signed in");
    }

    static void idle() {
        idle(20);
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            // idleFor moves the looper's clock forward and runs the tasks that fall due. The real
            // sleep gives background threads time to post, so idle() gives 2 s of looper time and
            // at least 400 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The services tab in a screen. */
    static ServicesFragment servicesTab() {
        ServicesFragment tab = new ServicesFragment();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so tab.getView() is set once idle() has run.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        idle();
        return tab;
    }

    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The instanceof test in the loop condition also stops the walk at leaf views. Null is
        // returned when no ListView is under v.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    static int row(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows whose item is null are skipped. The first row with that name is returned, or -1
            // when there is none.
            if (adapter.getListItem(i) != null && name.equals(adapter.getListItem(i).name)) return i;
        }
        return -1;
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Each check is followed by one 100 ms looper step, and the test fails after 15 s of wall
        // time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(1);
        }
        // One more step after the condition holds lets UI work posted by the same change run.
        idle(1);
    }

    static String texts(View v) {
        // Each TextView, including its subclasses such as EditText and Button, adds its text and a
        // "|", so two views "A" and "B" give "A|B|".
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // isInstance also matches subclasses, and v itself is tested before its children.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
