/*
 * Shared helpers of the logbook tests. They search a view tree depth first for views of a type or
 * for a caption, click the nearest clickable ancestor, and run Robolectric's paused main looper
 * between short real sleeps, so background threads can finish and post back. graphWeek builds on
 * click and first to read a graph's data by reflection. host gives a fragment attached to a set-up
 * activity. signIn registers a patient with a kid over HTTP, points the app at that server and
 * logs in, waiting until the login stream ends.
 */
package logbooks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.ServiceLocator;

import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.services.NetworkingService;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the logbook and reminder tests: view lookup, a fragment host, a signed-in patient. */
final class Lb {

    /**
     * Collects in pre-order: v itself first if it is a cls, then each child subtree in child
     * order. Views are appended to out, which is returned so callers can pass a fresh list inline.
     */
    static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    static <T extends View> T first(View v, Class<T> cls) {
        // The first match in that pre-order; with no match, get(0) throws
        // IndexOutOfBoundsException.
        return all(v, cls, new ArrayList<>()).get(0);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(v, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /** Clicks the nearest clickable view holding this text (a caption or an icon glyph). */
    static void click(View root, String text) {
        for (TextView t : all(root, TextView.class, new ArrayList<>())) {
            // The match ignores case, and the first such TextView in tree order wins.
            if (!t.getText().toString().equalsIgnoreCase(text)) continue;
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            // The loop climbs parents until one is clickable. If none is, it stops at the root
            // view, and the root gets the click.
            v.performClick();
            return;
        }
        // Reached only when no text matched; the message lists every text in the tree.
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Lets the screens' background loads (AsyncTask.execute) finish and runs what they post. */
    static void settle() {
        settle(20);
    }

    /**
     * Each round sleeps 50 ms of real time for background threads, then runs everything queued on
     * the main looper. settle() is 20 rounds, about one second.
     */
    static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running what the screens post) until the condition holds. */
    static void await(String what, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds costs no wait.
        // After 600 rounds of about 50 ms, roughly 30 seconds, the wait fails and names what it
        // was waiting for.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 600) throw new AssertionError("timed out: " + what);
            settle(1);
        }
    }

    /**
     * Switches a logbook screen to its graph pane, steps back (button \ue314) to the week of day,
     * and gives what the graph draws (its public "dates": entry start to value or entry).
     */
    static java.util.Map<?, ?> graphWeek(View root, String graphButton, Class<? extends View> graphClass,
                                         java.time.LocalDate day) throws Exception {
        click(root, graphButton);
        java.time.LocalDate monday = java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY);
        // weeks counts whole weeks from the Monday of day to this week's Monday, e.g. 2 for a day
        // two weeks back, which gives two back clicks. A day in this week or a later one gives
        // zero or a negative count, and then no click.
        long weeks = java.time.temporal.ChronoUnit.WEEKS.between(day.with(java.time.DayOfWeek.MONDAY), monday);
        for (long i = 0; i < weeks; i++) click(root, "\ue314");
        // Reads the public field dates of the first graphClass view in the tree; the type of its
        // entries is not checked.
        return (java.util.Map<?, ?>) graphClass.getField("dates").get(first(root, graphClass));
    }

    static Fragment host() {
        Fragment fragment = new Fragment();
        // setup() takes the activity through create, start and resume. commitNow then attaches the
        // view-less fragment under tag "f" before returning, so the fragment has a context at
        // once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        return fragment;
    }

    /** Starts the backend stand-in, points the app at it, registers a patient with a kid there and signs in. */
    static PracticeBackend signIn() throws Exception {
        return signIn("mother");
    }

    /** The same, with the relation to the kid she gives (e.g. "Elternteil": the app's role parent). */
    static PracticeBackend signIn(String kidsRelation) throws Exception {
        PracticeBackend backend = PracticeBackend.start();
        // The app's networking service is pointed at this server before registration, so the login
        // below goes there too.
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/patient_api/v1/patients").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("patient[email]=eva@example.org&patient[password]=geheim123&patient[user_id]=11"
                    + "&patient[first_name]=Eva&patient[last_name]=Muster&patient[kids_relation]=" + kidsRelation
                    + "&kid[first_name]=Max&kid[last_name]=Muster&kid[birthday]=01.02.2018").getBytes(StandardCharsets.UTF_8));
        }
        // Registration must answer 201 Created; any other code stops the sign-in.
        if (c.getResponseCode() != 201) throw new IllegalStateException("register: " + c.getResponseCode());
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        // The app's pending background work is awaited before the login starts. Both completion
        // and error set done, so the wait ends when the login stream ends either way; its result
        // is ignored.
        ServiceLocator.getInstance().getService(AccountSource.class).login("eva@example.org", "geheim123")
                .subscribe(r -> { }, e -> done.set(true), () -> done.set(true));
        // Up to 200 rounds of about 50 ms, some ten seconds, before giving up.
        for (int i = 0; i < 200 && !done.get(); i++) settle(1);
        if (!done.get()) throw new IllegalStateException("sign-in did not finish");
        return backend;
    }
}
