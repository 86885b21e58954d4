/*
 * Holds the steps the area8 tests share. It starts a backend and points the app's
 * NetworkingService at it, and signs a patient in through the backend's HTTP API and the app's
 * AccountSource. await is how these tests wait: it polls a condition while idling the main looper.
 * post sends form-encoded requests, and all and click find and press views by their text.
 */
package area8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.Response;
import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Shared steps of the area8 tests: the stand-in, a signed-in user, waiting for the app's threads. */
final class Host {
    private Host() {
    }

    static PracticeBackend backend() throws Exception {
        // The base URL is set on the app's NetworkingService before returning, so requests the app
        // makes afterwards go to this backend.
        PracticeBackend backend = PracticeBackend.start();
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        return backend;
    }

    /** Runs the main looper until the condition holds (the app's io threads post back to it). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 20000 ms, 20 seconds. Each turn first runs what is queued on the main
        // looper, so results the background threads post back get applied before the test; the 20
        // ms sleep then gives those threads time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static String post(PracticeBackend backend, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With an auth value such as "user:password", the header carries it Base64-encoded after
        // "Basic "; null sends no header.
        if (auth != null) c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("UTF-8"));
        }
        // Any status of 300 or above fails with the path and the code; otherwise the body is read
        // whole as UTF-8.
        if (c.getResponseCode() >= 300) throw new AssertionError(path + ": " + c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Registers eva@example.org, confirms her and signs her in on the login screen; returns her. */
    static PracticeBackend.Patient signedIn(PracticeBackend backend) throws Exception {
        // Registers a patient with one child through the API's form fields; the account is then
        // confirmed directly on the backend before the login.
        post(backend, "patient_api/v1/patients", null, "patient[email]=" + URLEncoder.encode("eva@example.org", "UTF-8")
                + "&patient[password]=geheim123&patient[first_name]=Eva&patient[last_name]=Muster&patient[user_id]=11"
                + "&kid[first_name]=Eva&kid[last_name]=Muster");
        backend.confirmEmail("eva@example.org");
        Object[] got = new Object[1];
        // the account source's own start-up reload (and the push-token step after it) ends first
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        // Either callback fills got, so the wait ends on success and on error alike.
        ServiceLocator.getInstance().getService(AccountSource.class).login("eva@example.org", "geheim123")
                .subscribe(r -> got[0] = r, e -> got[0] = e);
        await("login", () -> got[0] != null);
        // A throwable, or a Response that is not SUCCESS, fails the step with the response key or
        // the error itself.
        if (!(got[0] instanceof Response) || ((Response) got[0]).status != Response.Status.SUCCESS) {
            throw new AssertionError("login: " + (got[0] instanceof Response ? ((Response) got[0]).key : got[0]));
        }
        return backend.findByEmail("eva@example.org");
    }

    /**
     * Adds v and then its descendants, depth first and in child order, to out, and returns out.
     */
    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Clicks the view showing the text (or its nearest clickable parent). */
    static void click(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
                // The text often sits on a label inside the clickable view, so the walk climbs to
                // the nearest ancestor with a click listener. If none has one, the next matching
                // view is tried.
                View c = v;
                while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
                if (c == null) continue;
                c.performClick();
                // Runs what the click posted before returning, so the caller sees its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view shows '" + text + "'");
    }
}
