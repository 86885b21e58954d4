/*
 * Robolectric tests drive the login and password-reset screens against a practice backend. Each
 * test starts from a registered, email-confirmed account. It types into fields and clicks buttons
 * named by their German labels through Host, waits on a condition, then checks the activity that
 * follows or what the backend recorded. The backend is stopped after every test.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.PracticeBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    PracticeBackend backend;

    @Before
    public void up() throws Exception {
        backend = Host.backend();
        Host.registered(backend, "eva@example.org", "geheim123");
        // Confirmation must follow registration, since it refers to the account just created.
        backend.confirmEmail("eva@example.org");
    }

    @After
    public void down() {
        backend.stop();
    }

    LoginActivity login(String password) throws InterruptedException {
        // Pending background work is drained before the screen starts, so it cannot overlap this
        // test's login.
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        LoginActivity login = Host.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.type(login, "E-Mail-Adresse", "eva@example.org");
        Host.type(login, "Passwort", password);
        Host.click(login, "Anmelden");
        return login;
    }

    @Test
    public void loginFetchesTheAccountRegistersThePushTokenAndShowsTheTabs() throws Exception {
        LoginActivity login = login("geheim123");
        // The login screen finishing is the signal that it has handed over to the next activity,
        // which follow then returns.
        Host.await("tabs", login::isFinishing);
        Activity tabs = Host.follow();
        assertTrue(tabs instanceof TabActivity);
        PracticeBackend.Patient eva = backend.findByEmail("eva@example.org");
        assertFalse(eva.mobiles.isEmpty());
        assertEquals("1", eva.mobiles.get(0).get("mobile_type"));
    }

    @Test
    public void aPasswordMadeWithATrailingSpaceLogsIn() throws Exception {
        // The stored password keeps its trailing space, so login only succeeds if the typed
        // password reaches the backend untrimmed.
        backend.findByEmail("eva@example.org").password = "geheim123 ";
        LoginActivity login = login("geheim123 ");
        Host.await("tabs", login::isFinishing);
        assertTrue(Host.follow() instanceof TabActivity);
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        LoginActivity login = login("falsch");
        Host.await("error", () -> Host.texts(login).contains("E-Mail-Adresse oder Passwort ist falsch."));
        // A rejected login must leave the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetFromTheLoginScreenReachesTheServerForTheEmailGiven() throws Exception {
        // The screen is started directly rather than through login, so no credentials are typed or
        // submitted.
        LoginActivity login = Host.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.click(login, "Passwort vergessen?");
        Activity reset = Host.follow();
        assertTrue(reset instanceof PasswordResetActivity);
        Host.type(reset, "E-Mail-Adresse", "eva@example.org");
        Host.click(reset, "Link senden");
        Host.await("reset", () -> Host.texts(reset).contains("Wenn die Adresse bekannt ist, wurde eine E-Mail gesendet."));
        // The equality requires exactly one reset request, for the typed address; a duplicate
        // request would fail it.
        assertEquals(java.util.List.of("eva@example.org"), backend.passwordResets);
    }
}
