/*
 * Helpers shared by the sign-in tests drive the app's screens under Robolectric against a local
 * PracticeBackend. backend() starts the server and points the app's NetworkingService at it, so it
 * has to run before any screen that talks to the server starts. Screens are started with start,
 * and their view trees are walked with all and views; the text, field, row and click finders all
 * build on that walk. await and follow let the main looper and the app's own threads run until a
 * result appears. registered seeds an account by posting to the registration endpoint.
 */
package signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ServiceLocator;
import backend.PracticeBackend;
import com.elbetec.praxis_app.core.services.NetworkingService;

/** Shared steps of the sign-in tests: the stand-in, waiting for the app's threads, the views. */
final class Host {
    private Host() {
    }

    /**
     * Each call starts a new PracticeBackend, which the caller owns and must stop. The URL is set
     * on the shared NetworkingService from ServiceLocator, so every later request in the process
     * goes to this server.
     */
    static PracticeBackend backend() throws Exception {
        PracticeBackend backend = PracticeBackend.start();
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        return backend;
    }

    /** Runs the main looper (its clock going on with the wait) until the condition holds (the app's io threads post back to it). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. Each pass also moves the looper's own clock on
        // by 20 ms, so delayed posts come due as the loop goes on.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before the check, so callbacks posted back by the io threads
            // have run by the time the condition is tested in the same pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The real sleep gives the app's background threads time for work that the looper's
            // clock does not drive.
            Thread.sleep(20);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The extra idle runs whatever
     * those steps posted to the main looper.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The next activity the app started, started in turn. */
    static Activity follow() throws Exception {
        // A one-slot array carries the intent out of the lambda. getNextStartedActivity removes
        // the intent from the queue, so a second call would not see it again.
        Intent[] next = new Intent[1];
        await("an activity started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The activity class is loaded by name from the intent's component and started with the
        // very intent the app sent.
        return start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
    }

    /** Taps the row of the screen's list that shows the text. */
    static boolean row(Activity a, String text, boolean tap) {
        // Only shown ListViews are searched. Rows are built fresh through the adapter with no
        // recycled view, so rows outside the visible area are found too. With tap false, the call
        // only reports whether some row shows the text.
        for (View v : views(a)) {
            if (!(v instanceof android.widget.ListView) || !v.isShown()) continue;
            android.widget.ListView list = (android.widget.ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                for (View t : all(row, new ArrayList<>())) {
                    if (t instanceof TextView && ((TextView) t).getText().toString().equals(text)) {
                        if (tap) {
                            // The freshly built row, its position and its adapter id go to the
                            // list's item click handling, and the idle runs what that click
                            // posted.
                            list.performItemClick(row, i, list.getAdapter().getItemId(i));
                            shadowOf(Looper.getMainLooper()).idle();
                        }
                        return true;
                    }
                }
            }
        }
        // Only a tap that finds no row fails; a plain lookup returns false.
        if (tap) throw new AssertionError("no row shows '" + text + "'");
        return false;
    }

    /** The texts of the dialog on screen. */
    static List<String> dialog() {
        // The latest dialog may no longer be showing, hence the isShowing check. With no dialog at
        // all, an empty list comes back.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        if (d == null || !d.isShowing()) return out;
        for (View v : all(d.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /**
     * Pre-order, depth-first walk: first the view, then each child's subtree in child order, all
     * appended to out, which is also returned. A layout A(B(C), D) yields A, B, C, D.
     */
    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static List<View> views(Activity a) {
        return all(a.getWindow().getDecorView(), new ArrayList<>());
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        // EditText is a TextView subclass, so it is excluded explicitly to keep typed input out of
        // the screen's texts. Hidden views drop out through isShown.
        for (View v : views(a)) {
            if (v instanceof TextView && !(v instanceof EditText) && v.isShown()) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** Types into the field with the hint. */
    static void type(Activity a, String hint, String text) {
        // The text goes into the first shown EditText whose hint matches exactly. Fields without a
        // hint are passed over.
        for (View v : views(a)) {
            if (v instanceof EditText && v.isShown() && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().equals(hint)) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** Clicks the view showing the text (or the nearest clickable parent). */
    static void click(Activity a, String text) {
        for (View v : views(a)) {
            // A matching label may have no listener of its own, so the loop climbs the parent
            // chain to the first view that has one. If the chain ends without one, the next
            // matching view is tried.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
                View c = v;
                while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
                if (c == null) continue;
                c.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure lists the visible texts, so a mistyped label can be spotted.
        throw new AssertionError("no clickable view shows '" + text + "' in " + texts(a));
    }

    /** A user who registered earlier (through the registration endpoint, as the app sends it). */
    static void registered(PracticeBackend backend, String email, String password) throws Exception {
        // The body is form-encoded with bracketed keys. Fixed names and ids fill the request's
        // other fields besides email and password.
        String body = "patient[email]=" + java.net.URLEncoder.encode(email, "UTF-8") + "&patient[password]=" + password
                + "&patient[first_name]=Eva&patient[last_name]=Muster&patient[user_id]=11&kid[first_name]=Eva&kid[last_name]=Muster";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.baseUrl() + "/patient_api/v1/patients").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Only status 201 counts as registered; any other status fails the test during setup.
        if (c.getResponseCode() != 201) throw new AssertionError("registration: " + c.getResponseCode());
    }
}
