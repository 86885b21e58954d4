/*
 * Drives the app's launch under Robolectric as Android would. launch() cleans any account an
 * earlier test left, starts MainActivity from the package's launcher intent and checks that it
 * finishes and forwards to LaunchActivityII, then builds that screen and drains the main looper.
 * views, texts and find walk only the visible view tree, so tests can assert on lowercased shown
 * text and click widgets by class. The tests cover the first screen, the about page, the
 * registration and login links, a hint dialog shown after a package is installed, and DrJane's
 * result under a build tagged test-keys.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.MainActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DrJane;

import app.core.ServiceLocator;
import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.IconButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start: MyApplication, the launcher MainActivity, the first screen LaunchActivityII. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /** Launches the app as Android does; with no account, MainActivity forwards to LaunchActivityII. */
    static LaunchActivityII launch() {
        // a test before this one may have left an account in this process: start with none
        Object accounts = ServiceLocator.getInstance().get("TypeKey_" + AccountSource.class.getName());
        // The account source is looked up by its key rather than through getService, and it is
        // cleaned only when one is present.
        if (accounts != null) ((AccountSource) accounts).clean();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, where MainActivity picks its next screen; with no
        // account, it must start LaunchActivityII and finish.
        MainActivity router = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Pops the intent the shadow recorded, so a second call would return the next one or null.
        Intent next = shadowOf(router).getNextStartedActivity();
        assertTrue(router.isFinishing());
        assertEquals(LaunchActivityII.class.getName(), next.getComponent().getClassName());
        LaunchActivityII screen = Robolectric.buildActivity(LaunchActivityII.class, next).setup().get();
        // Runs the tasks the screen posted to the main looper, so the views reflect them before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The visible views of a class under v. */
    static <T extends View> List<T> views(View v, Class<T> cls, List<T> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden parts
        // never contribute.
        if (v.getVisibility() != View.VISIBLE) return out;
        // A matching parent is added before its children, which gives depth-first order; find
        // relies on this by taking the first element.
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Lowercased so the assertions do not depend on capitalisation in the layouts.
        for (TextView t : views(root, TextView.class, new ArrayList<>())) out.add(t.getText().toString().toLowerCase());
        return out;
    }

    static <T extends View> T find(LaunchActivityII screen, Class<T> cls) {
        // With several matches the first in tree order wins; with none, get(0) throws
        // IndexOutOfBoundsException.
        return views(screen.getWindow().getDecorView(), cls, new ArrayList<>()).get(0);
    }

    @Test
    public void startWithNoAccountShowsTheFirstScreen() {
        // Confirms Robolectric ran the app's own Application subclass, which TestMyApplication
        // extends.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // the app's backend setting points at the stand-in on this machine
        assertTrue(ServiceLocator.getInstance().getService(NetworkingService.class).getApiBaseUrl().startsWith("http://127.0.0.1:"));

        LaunchActivityII screen = launch();
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("praxis-app"));
        assertTrue(shown.toString(), shown.contains("neu registrieren"));
        assertTrue(shown.toString(), shown.contains("anmelden"));
        // laid out at the window's size
        assertTrue(find(screen, GreenButton.class).getWidth() > 0);
        // not rooted: no hint; no "log in again" notice for a new user
        assertNull(ShadowDialog.getLatestDialog());
        // Zero posted notifications means the start posted none at all.
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void infoIconOpensTheAboutPage() {
        LaunchActivityII screen = launch();
        // The test takes the first visible IconButton on this screen to be the info icon.
        find(screen, IconButton.class).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), page.getComponent().getClassName());
        // view_url selects which page TextViewActivity loads.
        assertEquals("ueberdieapp", page.getStringExtra("view_url"));

        TextViewActivity about = Robolectric.buildActivity(TextViewActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(about.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("über die app"));
        // Uses startsWith rather than equality, since the body text continues past the opening
        // checked here.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("mit der praxis-app erreichen sie")));
    }

    @Test
    public void registrationButtonAndLoginLinkOpenTheirScreens() {
        LaunchActivityII screen = launch();
        // find takes the first visible GreenButton, which the test expects to be the registration
        // button.
        find(screen, GreenButton.class).performClick();
        Intent first = shadowOf(screen).getNextStartedActivity();
        // registration_steps "role doctorGroup doctor personalData": the role comes first
        assertEquals(ChooseRoleActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("role", first.getStringExtra("current_step"));

        // Every visible CaptionedPanel whose own subtree shows "anmelden" is clicked; texts(panel)
        // searches only that panel.
        for (CaptionedPanel panel : views(screen.getWindow().getDecorView(), CaptionedPanel.class, new ArrayList<>())) {
            if (texts(panel).contains("anmelden")) panel.performClick();
        }
        // Reads the intent after the registration one, which was already popped above.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootedDeviceGetsTheHint() throws InterruptedException {
        // Robolectric's package manager then reports this package as installed, which the app's
        // detection is expected to find.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);

        launch();
        // the detection runs on the io scheduler, the hint comes on the main thread
        Dialog hint = null;
        // Polls up to 100 times, 20 ms apart, giving the background detection about 2 s to post
        // the dialog.
        for (int i = 0; i < 100 && hint == null; i++) {
            Thread.sleep(20);
            // Idling after each sleep runs the main-thread task that the io thread posted.
            shadowOf(Looper.getMainLooper()).idle();
            hint = ShadowDialog.getLatestDialog();
        }
        assertTrue(hint.isShowing());
        List<String> shown = texts(hint.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("sicherheitshinweis"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("ihr gerät scheint gerootet zu sein.")));
    }

    @Test
    public void testKeysBuildCountsAsRooted() {
        // Under Robolectric's default build tags isDrJane is false; after the tags are set to
        // test-keys, the test expects true.
        assertFalse(new DrJane(RuntimeEnvironment.getApplication()).isDrJane());
        ShadowBuild.setTags("test-keys");
        assertTrue(new DrJane(RuntimeEnvironment.getApplication()).isDrJane());
    }
}
