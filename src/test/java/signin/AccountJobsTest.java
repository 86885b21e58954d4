/*
 * Runs account journeys against a fresh backend from Host: a full registration through each screen
 * to the tabs, and a relogin after a refused token refresh. It also checks that an expired access
 * token is refreshed once and the request retried, and that every tab opens with its title and a
 * chat push opens the chat tab. The login helper registers and confirms a user and then signs in
 * through the login screen. Host.follow picks up the next activity the app started, so each step
 * asserts which screen came next. Short token lifetimes on the backend, plus real sleeps, make
 * tokens expire during a test.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.MainActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ServiceLocator;
import backend.PracticeBackend;

/** Registration, relogin, token refresh and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Built before and stopped after every test, so call logs and issued tokens never leak between
     * tests.
     */
    PracticeBackend backend;

    @Before
    public void up() throws Exception {
        backend = Host.backend();
    }

    @After
    public void down() {
        backend.stop();
    }

    /** A confirmed user logs in on the login screen; the tabs come up. */
    TabActivity loggedIn() throws Exception {
        login();
        return (TabActivity) Host.follow();
    }

    /** A confirmed user logs in on the login screen (the tabs are not started). */
    void login() throws Exception {
        // The user must exist and be confirmed before login, and pending background work is
        // allowed to finish before the login screen starts.
        Host.registered(backend, "eva@example.org", "geheim123");
        backend.confirmEmail("eva@example.org");
        TestMyApplication.awaitBackgroundWork();
        LoginActivity login = Host.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Host.type(login, "E-Mail-Adresse", "eva@example.org");
        Host.type(login, "Passwort", "geheim123");
        Host.click(login, "Anmelden");
        // The login screen finishes once sign-in succeeds and the tabs are started.
        Host.await("tabs", login::isFinishing);
    }

    static TabLayout bar(TabActivity tabs) {
        // Returns the first TabLayout in the activity's views and fails the test if there is none.
        for (View v : Host.views(tabs)) if (v instanceof TabLayout) return (TabLayout) v;
        throw new AssertionError("no tab bar");
    }

    /** Waits until the access tokens issued with {@code tokenLifetime} have run out. */
    static void expire(int seconds) throws InterruptedException {
        // Adds 1.1 s to the lifetime, e.g. 3 s becomes 4100 ms, because token times are kept in
        // whole seconds.
        Thread.sleep(seconds * 1000L + 1100);
    }

    @Test
    public void aNewUserRegistersThroughEveryStepAndReachesTheTabs() throws Exception {
        // Clears earlier registration state so the flow starts at its first step.
        RegisterDispatcher.getInstance().clear();
        TestMyApplication.awaitBackgroundWork();
        LaunchActivityII launch = Host.start(LaunchActivityII.class, new Intent(RuntimeEnvironment.getApplication(), LaunchActivityII.class));
        // Clicks every green button on the launch screen to begin registration.
        for (View v : Host.views(launch)) if (v instanceof GreenButton) v.performClick();

        Activity role = Host.follow();
        assertEquals(ChooseRoleActivity.class, role.getClass());
        Host.row(role, "Jugendlicher/Erwachsener", true);
        Activity group = Host.follow();
        assertEquals(SettingsDoctorGroupsActivity.class, group.getClass());
        Host.row(group, "Alle Praxen", true);
        Activity doctors = Host.follow();
        assertEquals(SettingsDoctorActivity.class, doctors.getClass());
        // The doctor list loads from the server, so the row is polled before it is tapped.
        Host.await("the doctors from the server", () -> Host.row(doctors, "Dr. med. Anna Berger", false));
        Host.row(doctors, "Dr. med. Anna Berger", true);
        Activity confirm = Host.follow();
        assertEquals(ConfirmDoctorActivity.class, confirm.getClass());
        Host.click(confirm, "WEITER");

        Activity data = Host.follow();
        assertEquals(SettingsPersonalDataActivity.class, data.getClass());
        Host.type(data, "Nachname", "Muster");
        Host.type(data, "E-Mail-Adresse", "neu@example.org");
        Host.type(data, "Mobilnummer", "0170123456");
        Host.type(data, "Mindestens 8 Zeichen", "geheim123");
        Host.type(data, "Passwort wiederholen", "geheim123");
        Host.click(data, "Mein Passwort ist nur mir bekannt.");
        Host.click(data, "Ich akzeptiere die Nutzungsbedingungen und die Datenschutzerklärung.");
        // the first name is left empty: its error shows and nothing is sent
        Host.click(data, "REGISTRIEREN");
        assertTrue(Host.dialog().toString(), Host.dialog().contains("Bitte füllen Sie das Feld „Vorname“ aus."));
        assertTrue(backend.calls.stream().noneMatch(c -> c.startsWith("POST patient_api/v1/patients ")));
        // The dialog is dismissed so the next clicks reach the form.
        ShadowDialog.getLatestDialog().dismiss();

        Host.type(data, "Vorname", "Eva");
        Host.click(data, "REGISTRIEREN");
        Activity person = Host.follow();
        assertEquals(PatientDataInputActivity.class, person.getClass());
        PracticeBackend.Patient eva = backend.findByEmail("neu@example.org");
        // The practice chosen earlier is stored as the patient's doctor user id.
        assertEquals("11", eva.doctorUserId);
        assertEquals("Muster", eva.get("last_name"));

        // the first person, with the insurance picked from the server's list
        Host.type(person, "Vorname", "Mia");
        Host.type(person, "Nachname", "Muster");
        Host.click(person, "Datum wählen");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 selects May and the date is 3 May 2019.
        date.updateDate(2019, 4, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.click(person, "weiblich");
        Host.click(person, "Krankenkasse");
        // The insurance picker is started for a result, so the test starts it itself and later
        // hands its result back to the form.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListVariantsActivity picker = Host.start(ListVariantsActivity.class, pick);
        Host.await("the insurances from the server", () -> Host.row(picker, "AOK Nordost", false));
        Host.row(picker, "AOK Nordost", true);
        Host.await("picked", picker::isFinishing);
        // Delivers the picker's result code and intent to the form as the framework would.
        shadowOf(person).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.type(person, "Versichertennummer", "A123456789");
        Host.click(person, "SPEICHERN");

        Activity tabs = Host.follow();
        assertEquals(TabActivity.class, tabs.getClass());
        Map<String, String> mia = eva.kids.get(0);
        assertEquals("Mia", mia.get("first_name"));
        // The insurance is saved by the id of the picked entry in the server's list.
        assertEquals("101", mia.get("insurance_id"));
        // the new address is not confirmed yet: the tabs ask for that first
        List<String> opened = new ArrayList<>();
        Host.await("the e-mail confirmation", () -> {
            // Each poll drains every started activity, since the tabs may start others before the
            // e-mail confirmation.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                opened.add(i.getComponent().getClassName());
            }
            return opened.contains(SettingsChangeMailActivity.class.getName());
        });
    }

    @Test
    public void anExpiredSessionWhoseRefreshFailsAsksToLogInAgainAndReturnsToTheTabs() throws Exception {
        // Access tokens issued from now on live only 3 seconds.
        backend.tokenLifetime = 3;
        login();
        // she has used the app before: her mobile is registered and her account reloaded since; she opens it again
        Host.await("her mobile registered", () -> !backend.findByEmail("eva@example.org").get("mobile_id").isEmpty());
        ServiceLocator.getInstance().getService(AccountSource.class).reloadRX(false).blockingFirst();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Starts the app the way the launcher does, with the package's launch intent.
        Host.start(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        TabActivity tabs = (TabActivity) Host.follow();
        // Revoking the tokens makes the coming refresh fail; expire then waits past the 3 s
        // lifetime.
        backend.revokeTokens("eva@example.org");
        expire(3);
        // a request of the tabs (the chat tab syncs) meets the expired token; its refresh is refused
        bar(tabs).getTabAt(2).view.performClick();
        Activity relogin = Host.follow();
        assertEquals(ReloginActivity.class, relogin.getClass());
        // The relogin screen gets the refresh failure's reason as an extra and shows it as text.
        assertEquals("400_invalid_grant", relogin.getIntent().getStringExtra("pa_logout_reason"));
        assertTrue(Host.texts(relogin).contains("Die Anmeldung ist nicht mehr gültig."));

        // Raised so the new login's token does not expire before the test ends.
        backend.tokenLifetime = 7200;
        Host.type(relogin, "Passwort", "geheim123");
        Host.click(relogin, "Anmelden");
        Host.await("back to the tabs", relogin::isFinishing);
        assertEquals(TabActivity.class, Host.follow().getClass());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestRetriedOnce() throws Exception {
        backend.tokenLifetime = 3;
        login();
        // just after the access token ran out, the account is reloaded
        AuthToken token = ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken();
        // Sleeps until 50 ms after expiry: a token created at 1000 s with a 3 s lifetime wakes the
        // test at 1003050 ms; Math.max avoids a negative sleep.
        Thread.sleep(Math.max(0, (token.createdAt + token.expireIn) * 1000L + 50 - System.currentTimeMillis()));
        // Marks where this reload's calls start in the backend's log.
        int from = backend.calls.size();
        ServiceLocator.getInstance().getService(AccountSource.class).reloadRX(false).blockingFirst();
        List<String> seen = new ArrayList<>();
        for (String c : backend.calls.subList(from, backend.calls.size())) {
            if (c.contains("v2/patients") || c.contains("oauth/token")) seen.add(c);
        }
        // Exactly one 401, one refresh-token grant and one successful retry, with no further
        // attempts.
        assertEquals(List.of("GET patient_api/v2/patients 401", "POST patient_api/v1/oauth/token refresh_token 200",
                "GET patient_api/v2/patients 200"), seen);
        // The retry used a new access token, which the token service now holds.
        assertNotEquals(token.accessToken, ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken().accessToken);
    }

    @Test
    public void eachTabOpensByTapWithItsTitleAndAPushOpensItsTab() throws Exception {
        TabActivity tabs = loggedIn();
        TabLayout bar = bar(tabs);
        List<String> titles = new ArrayList<>();
        // Walks from the last tab to the first and inserts each title at the front, so the list
        // ends up in tab order.
        for (int i = bar.getTabCount() - 1; i >= 0; i--) {
            TabLayout.Tab tab = bar.getTabAt(i);
            tab.view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, tabs.pager.getCurrentItem());
            // The page at that index must be resumed, not just selected.
            assertTrue(((PageViewAdapter) tabs.pager.getAdapter()).getItem(i).isResumed());
            titles.add(0, tab.getText().toString());
        }
        assertEquals(List.of("Praxis", "Nachrichten", "Chat", "Services", "Einstellungen"), titles);

        // a chat push: its notification opens the tabs on the chat tab
        Bundle push = new Bundle();
        push.putString("chat_id", "5");
        push.putString("message", "Hallo");
        // A chat push carries the chat id, the text and its sent time.
        push.putLong("google.sent_time", System.currentTimeMillis());
        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification's last saved intent is the one that opens the tabs.
        Intent[] open = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntents();
        TabActivity fromPush = Host.start(TabActivity.class, open[open.length - 1]);
        // Gives the tabs 300 ms of main-looper time to switch to the pushed tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, fromPush.pager.getCurrentItem());
    }
}
