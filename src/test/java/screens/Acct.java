/*
 * Shared helpers for the account screen tests. An Acct starts a backend, points the app's
 * NetworkingService at it, and can register and log in a patient. Static helpers open settings
 * rows, follow started activities, search view trees, and type, click or press. The app runs on
 * Robolectric's main looper while network replies come back on other threads, so every step that
 * causes work ends by idling the main looper and outcomes are polled with await. Activities
 * started here are kept with their controllers, so resume can replay their lifecycle.
 */
package screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Shared steps of the account screen tests: a patient signed in against a stand-in of their own, the settings tab, views. */
public final class Acct {
    /**
     * Used for registration and login; tests type it again on screens that ask for the current
     * password.
     */
    static final String PASSWORD = "geheim123";
    final PracticeBackend backend;
    /**
     * The backend's record of the signed-in patient, which tests read and change directly. It
     * stays null until signedIn runs.
     */
    PracticeBackend.Patient patient;
    String email;

    Acct() throws Exception {
        backend = PracticeBackend.start();
        // From here on, every app request goes to this backend. A test that redirects it must set
        // it back.
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
    }

    /** A patient registered (as the app registers) with one kid, signed in through the app. */
    Acct signedIn() throws Exception {
        // nanoTime makes the address unique, so repeated registrations never clash.
        email = "eva" + System.nanoTime() + "@example.org";
        // Posts the registration form with one child; post checks the response code.
        post("patient_api/v1/patients", "patient[email]=" + URLEncoder.encode(email, "UTF-8") + "&patient[password]=" + PASSWORD
                + "&patient[user_id]=11&patient[first_name]=Eva&patient[last_name]=Muster&patient[kids_relation]=Elternteil&kid[first_name]=Eva&kid[last_name]=Muster&kid[birthday]=2015-03-01");
        patient = backend.findByEmail(email);
        // The e-mail is confirmed on the backend before logging in.
        backend.confirmEmail(email);
        // Work started by the registration is allowed to finish first.
        TestMyApplication.awaitBackgroundWork();
        List<Object> done = new ArrayList<>();
        // Both a result and an error are added to done, so await stops on either. A failed login
        // then still waits for a non-null account and times out.
        ServiceLocator.getInstance().getService(AccountSource.class).login(email, PASSWORD).subscribe(done::add, done::add);
        await("login", () -> !done.isEmpty() && account() != null);
        return this;
    }

    /**
     * This stays null until a login or reload has delivered an account.
     */
    static com.elbetec.praxis_app.account.model.Account account() {
        return ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
    }

    void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. Any status of 300 or above fails the test
        // and names the path.
        if (c.getResponseCode() >= 300) throw new AssertionError(path + ": " + c.getResponseCode());
    }

    /** Runs the main looper until the condition holds (the app's io threads post back to it). */
    static void await(String what, BooleanSupplier done) {
        // The deadline is twenty seconds of wall-clock time. Each round advances the main looper
        // 20 ms, tests the condition, then sleeps 20 ms of real time so the other threads can
        // answer.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            // The timeout message includes the text of any dialog showing, or null.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; dialog: " + dialog());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, if one shows. */
    static String dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        // An AlertDialog's message comes from its shadow; a missing message becomes the text null
        // through String.valueOf.
        if (d instanceof android.app.AlertDialog) return String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage());
        // Other dialogs are searched for the platform message view, giving null if they have none.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The settings tab in a screen. */
    static SettingsFragment tab() {
        // Each call builds a new host activity and a new settings tab. commitNow attaches the tab
        // at once, and idling lets posted work run before its rows are read.
        SettingsFragment tab = new SettingsFragment();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /**
     * Depth-first search for the first ListView, the root included; returns null if there is none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Taps the row of the list with the ListInfo name or type (long: long press); false if there is none. */
    static boolean tapRow(View root, String name, boolean longPress) {
        ListView list = list(root);
        // This requires a ListView whose adapter is the app's ListAdapter. Null list items are
        // skipped.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row matches by its name or its type, so rows without shown text can still be found
            // by type.
            if (adapter.getListItem(i) != null && (name.equals(adapter.getListItem(i).name) || name.equals(adapter.getListItem(i).type))) {
                // Child views exist only for rows that are laid out, indexed from the first
                // visible position. A row without a view gets one built by the adapter.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (row == null) row = adapter.getView(i, null, list);
                if (longPress) {
                    // The long-click listener is called directly, so the list must have one set.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                } else {
                    list.performItemClick(row, i, i);
                }
                // Only the first matching row is tapped.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Opens the settings row and starts the screen it asks for. */
    static Activity open(String row) {
        // Builds a fresh settings tab per call; an unknown row fails the test.
        if (!tapRow(tab().getView(), row, false)) throw new AssertionError("no settings row " + row);
        return follow();
    }

    /** The next activity the app asked for, started in turn. */
    static Activity follow() {
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // followed only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started");
        return start(next);
    }

    /**
     * Holds the controllers of the activities built by start, keyed by activity, so resume can
     * drive their lifecycle later.
     */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    static Activity start(Intent next) {
        try {
            org.robolectric.android.controller.ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            controllers.put(c.get(), c);
            shadowOf(Looper.getMainLooper()).idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen comes back to the front (the one it started has finished). */
    static void resume(Activity a) {
        // Only activities built by start are known here; any other gives null and fails. Pause
        // then resume stands for the screen returning after the one it started has closed.
        controllers.get(a).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> all(View v, List<View> out) {
        out.add(v);
        // Pre-order: each view comes before its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<View> views(Activity a) {
        return all(a.getWindow().getDecorView(), new ArrayList<>());
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : all(root, new ArrayList<>())) {
            // Only shown labels count; text typed into EditText boxes is left out.
            if (v instanceof TextView && !(v instanceof EditText) && v.isShown()) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The form control of the field with the name. */
    public static Control control(Activity a, String name) {
        for (View v : views(a)) {
            // Controls without a field are skipped, and the first control for the name wins.
            if (v instanceof Control && ((Control) v).field != null && name.equals(((Control) v).field.name)) return (Control) v;
        }
        throw new AssertionError("no field " + name);
    }

    /** The text box of the form field with the name. */
    static EditText field(Activity a, String name) {
        for (View v : views(a)) {
            if (v instanceof Control && ((Control) v).field != null && name.equals(((Control) v).field.name)) {
                // The first EditText inside the control is its text box; a control without one is
                // passed over.
                for (View e : all(v, new ArrayList<>())) {
                    if (e instanceof EditText) return (EditText) e;
                }
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void type(Activity a, String name, String text) {
        // Sets the text directly, without key events.
        field(a, name).setText(text);
    }

    /** Clicks the view showing the text (or its nearest clickable parent). */
    public static void click(View root, String text) {
        for (View v : all(root, new ArrayList<>())) {
            // The text is matched ignoring case, and only shown views count.
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text) && v.isShown()) {
                View c = v;
                while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
                if (c == null) continue;
                c.performClick();
                // The looper is idled, so the click's effects are done when click returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no clickable view shows '" + text + "' in " + texts(root));
    }

    /** Presses and releases the touch button (TouchView, ThemedTouchView) showing the text. */
    static void press(Activity a, String text) {
        for (View v : views(a)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text) && v.isShown()) {
                View t = v;
                while (t != null && !(t instanceof touch.TouchView) && !(t instanceof de.elbetec.libs.layout.ThemedTouchView)) t = t.getParent() instanceof View ? (View) t.getParent() : null;
                if (t == null) continue;
                long now = android.os.SystemClock.uptimeMillis();
                // A down and an up event at (1, 1), with the up 50 ms later, make one tap.
                t.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                t.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // On failure the message lists the shown texts, to show what the screen offered instead.
        throw new AssertionError("no touch button shows '" + text + "' in " + texts(a));
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }
}
