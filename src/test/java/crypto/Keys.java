package crypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.Response;
import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Shared steps of the security key tests: an account, waiting for the app's threads, the views. */
final class Keys {
    static final String EMAIL = "eva@example.org";
    static final String PASSWORD = "geheim123";

    private Keys() {
    }

    /** Runs the main looper until the condition holds (the app's io threads post back to it). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Registers through the app (as its registration's last step does), which signs in. */
    static PracticeBackend.Patient registeredInTheApp(PracticeBackend backend) throws Exception {
        Account acc = new Account();
        acc.firstName = "Eva";
        acc.lastName = "Muster";
        acc.email = EMAIL;
        acc.password = PASSWORD;
        acc.role = "parent";
        acc.doctor = new Doctor();
        acc.doctor.userID = "11";
        return signIn(backend, ServiceLocator.getInstance().getService(AccountSource.class).create(acc));
    }

    /** Signs in on this device with the account made before (e.g. on another device). */
    static PracticeBackend.Patient signedIn(PracticeBackend backend) throws Exception {
        return signIn(backend, ServiceLocator.getInstance().getService(AccountSource.class).login(EMAIL, PASSWORD));
    }

    private static PracticeBackend.Patient signIn(PracticeBackend backend, io.reactivex.rxjava3.core.Observable<Response> call) throws Exception {
        TestMyApplication.awaitBackgroundWork();
        Object[] got = new Object[1];
        call.subscribe(r -> got[0] = r, e -> got[0] = e);
        await("sign-in", () -> got[0] != null);
        if (!(got[0] instanceof Response) || ((Response) got[0]).status != Response.Status.SUCCESS) {
            throw new AssertionError("sign-in: " + (got[0] instanceof Response ? ((Response) got[0]).key : got[0]));
        }
        backend.confirmEmail(EMAIL);
        return backend.findByEmail(EMAIL);
    }

    static <T extends Activity> T start(Class<T> cls) {
        T a = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The next activity the app started, started in turn (with the intent it was given). */
    static Activity follow(Class<? extends Activity> expected) throws Exception {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) throw new AssertionError("no " + expected.getSimpleName() + " started");
        } while (!expected.getName().equals(next.getComponent().getClassName()));
        Activity a = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits for the app to start the screen, then starts it. */
    static Activity awaitStarted(Class<? extends Activity> expected) throws Exception {
        List<Intent> seen = new ArrayList<>();
        await(expected.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                seen.add(i);
            }
            for (Intent s : seen) {
                if (s.getComponent() != null && expected.getName().equals(s.getComponent().getClassName())) return true;
            }
            return false;
        });
        for (Intent s : seen) {
            if (expected.getName().equals(s.getComponent().getClassName())) {
                Activity a = Robolectric.buildActivity(expected, s).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return a;
            }
        }
        throw new AssertionError();
    }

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
            if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    static <T extends View> T find(Activity a, Class<T> type) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (type.isInstance(v)) return type.cast(v);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Clicks the shown view with the text (or its nearest clickable parent). */
    static void click(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
                View c = v;
                while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
                if (c == null) continue;
                c.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view shows '" + text + "' in " + texts(a));
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** Clicks the button of the dialog shown last. */
    static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
