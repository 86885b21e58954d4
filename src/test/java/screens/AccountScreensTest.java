/*
 * Exercises the account screens reached from the settings tab against a local test backend. The
 * screens covered are personal data, children, verification, e-mail and password changes, account
 * deletion, and giving a login to an account made without one. Every test gets a fresh Acct in up,
 * which starts the backend and points the app's networking at it; down stops it. Screens are
 * opened and driven through Acct's helpers. The app's network work finishes on other threads, so
 * each outcome is waited for with Acct.await and then checked against the backend's stored patient
 * data.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.Res;

import com.elbetec.praxis_app.form.control.DateControl;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.PracticeBackend;
import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.services.AuthTokenService;

import app.core.ServiceLocator;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.activities.AccountDeletionActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.core.services.NetworkingService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * This is created anew for each test, so the backend and the signed-in patient are never
     * shared between tests.
     */
    Acct acct;

    @Before
    public void up() throws Exception {
        // org.robolectric.shadows.ShadowLog.stream = System.out;
        acct = new Acct();
    }

    @After
    public void down() {
        // Stops the backend that this test's Acct started.
        acct.backend.stop();
    }

    @Test
    public void personalDataAreSavedToTheServerAndShownAfterReload() throws Exception {
        acct.signedIn();
        Activity screen = Acct.open("change_personal_data");
        assertTrue(Acct.texts(screen).contains(Res.getString("patient_data_hint")));
        assertEquals("Muster", Acct.field(screen, "lastName").getText().toString());
        assertFalse(Acct.field(screen, "email").isEnabled());
        Acct.type(screen, "firstName", "Evi");
        Acct.type(screen, "phone", "0170 1234567");
        Acct.click(screen, "Speichern");
        // Saving shows a dialog that must be confirmed before the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Acct.await("saved", screen::isFinishing);
        assertEquals("Evi", acct.patient.get("first_name"));
        // The typed 0170 1234567 reaches the server as 01701234567, so the space is dropped on the
        // way.
        assertEquals("01701234567", acct.patient.get("mobile"));

        // The account the app holds is reloaded in the background. The screen is reopened only
        // once that account carries the new name, so the form is filled from fresh data.
        Acct.await("reload", () -> "Evi".equals(Acct.account().firstName));
        Activity again = Acct.open("change_personal_data");
        assertEquals("Evi", Acct.field(again, "firstName").getText().toString());
        assertEquals("01701234567", Acct.field(again, "phone").getText().toString());
    }

    @Test
    public void aChildIsAddedEditedAndDeletedByLongPress() throws Exception {
        acct.signedIn();
        Activity patients = Acct.open("settings_extension_children");
        // add_patient matches the row's type, not a shown name; a false return means no such row
        // and fails the test.
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "add_patient", false));
        Activity input = Acct.follow();
        Acct.type(input, "firstName", "Paul");
        Acct.type(input, "lastName", "Muster");
        ((DateControl) Acct.control(input, "birthday")).onDateSet(null, 2019, 4, 3);
        Acct.click(input, "männlich");
        // The insurance control starts its picker for a result. That intent is run below as its
        // own activity, and the picker's result is handed back by hand.
        Acct.control(input, "insurance").performClick();
        Intent pick = shadowOf(input).getNextStartedActivityForResult().intent;
        ListVariantsActivity picker = (ListVariantsActivity) Acct.start(pick);
        // The insurance list loads in the background, so tapping its row is retried until the row
        // exists.
        Acct.await("insurances", () -> Acct.tapRow(picker.root.view, "Privat versichert", false));
        // Advances the main looper by one second so delayed work in the picker runs before its
        // result is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // receiveResult delivers the picker's result code and intent to the input screen, as a
        // finished activity's result would arrive.
        shadowOf(input).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Acct.click(input, "Speichern");
        Acct.await("added", input::isFinishing);
        assertEquals(PatientDataInputActivity.RESULT_SAVED, shadowOf(input).getResultCode());
        // The backend now holds the child from registration plus the new one, which sits at index
        // 1.
        assertEquals(2, acct.patient.kids.size());
        Map<String, String> paul = acct.patient.kids.get(1);
        assertEquals("Paul", paul.get("first_name"));
        assertEquals("2019-05-03", paul.get("birthday"));
        assertEquals("male", paul.get("sex"));
        assertEquals("201", paul.get("insurance_id"));

        // the list shows him when the screen comes back; a tap edits him
        Acct.resume(patients);
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "Paul Muster", false));
        Activity edit = Acct.follow();
        assertEquals("Paul", Acct.field(edit, "firstName").getText().toString());
        Acct.type(edit, "firstName", "Paulchen");
        Acct.click(edit, "Speichern");
        Acct.await("edited", edit::isFinishing);
        // paul is the map captured before the edit, so this holds only if the backend changed the
        // stored child in place. The id check confirms the second child is still the same record,
        // not a new one.
        assertEquals("Paulchen", paul.get("first_name"));
        assertEquals(paul.get("id"), acct.patient.kids.get(1).get("id"));

        // a long press deletes him after the question
        Acct.await("reloaded", () -> {
            Patient kid = Acct.account().getPatientById(paul.get("id"));
            return kid != null && "Paulchen".equals(kid.firstName);
        });
        // The list is resumed only after the app's account shows the new first name; otherwise the
        // row would still carry the old name and tapRow would not find it.
        Acct.resume(patients);
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "Paulchen Muster", true));
        // The long press asks before deleting, and the positive button agrees.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Acct.await("deleted", () -> acct.patient.kids.size() == 1);
        // The list must drop the deleted child yet still show the registration's child. Joining
        // the visible labels with | lets one contains test cover them all.
        Acct.await("list", () -> !String.join("|", Acct.texts(patients)).contains("Paulchen") && String.join("|", Acct.texts(patients)).contains("Eva Muster"));
    }

    @Test
    public void aChildsInsuranceNumberIsKeptWhenTheInsuranceListCannotBeLoaded() throws Exception {
        acct.signedIn();
        // The backend's first child is changed directly, and the app then reloads the account so
        // it holds her insurance data.
        Map<String, String> mia = acct.patient.kids.get(0);
        mia.put("first_name", "Mia");
        mia.put("sex", "female");
        mia.put("insurance_id", "101");
        mia.put("insurance_number", "A123456789");
        ServiceLocator.getInstance().getService(AccountSource.class).reload();
        Acct.await("reload", () -> "Mia".equals(Acct.account().getPatientById(mia.get("id")).firstName));
        Activity patients = Acct.open("settings_extension_children");

        // the connection is gone while her data open, on a fresh start (no insurance list held yet)
        ReflectionHelpers.setField(InsuranceFactory.getInstance(), "insurances", new ArrayList<>());
        NetworkingService net = ServiceLocator.getInstance().getService(NetworkingService.class);
        // The base URL is moved away from the backend, so the download fails, as the error dialog
        // awaited below confirms.
        net.setApiBaseUrl("http://127.0.0.1:9");
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "Mia Muster", false));
        Activity edit = Acct.follow();
        Acct.await("the list's error", () -> Res.getString("download_error_message").equals(Acct.dialog()));
        ok();
        // After the error is dismissed, the number read with the child must still be in its box.
        assertEquals("A123456789", Acct.field(edit, "insuranceNumber").getText().toString());

        // The backend address is restored before saving, so the save itself can reach the backend.
        net.setApiBaseUrl(acct.backend.baseUrl());
        Acct.click(edit, "Speichern");
        Acct.await("saved", edit::isFinishing);
        // The save must send the kept number back unchanged.
        assertEquals("A123456789", mia.get("insurance_number"));
    }

    /**
     * Confirms the latest alert dialog, then drains the main looper so that work posted by the
     * click runs before the test goes on.
     */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void verifyAccountSendsTheCodeAndAWrongCodeIsRefused() throws Exception {
        acct.signedIn();
        Activity screen = Acct.open("activity_verify_account_label");
        assertTrue(Acct.texts(screen).contains("QR-Code scannen"));
        // The backend never issued this code, so the screen must refuse it.
        Acct.type(screen, "verification_code_input", "000000");
        Acct.click(screen, "Verifizieren");
        Acct.await("refused", () -> "Der Code konnte nicht bestätigt werden.".equals(Acct.dialog()));
        ok();
        // A refused code leaves the patient's verified flag empty.
        assertEquals("", acct.patient.get("praxis_verified"));

        // issueVerificationCode gives a code that the backend accepts for this e-mail.
        Acct.type(screen, "verification_code_input", acct.backend.accountScreens.issueVerificationCode(acct.email));
        Acct.click(screen, "Verifizieren");
        // Success shows as the dialog's title, not its message, so Acct.dialog cannot detect it.
        Acct.await("verified", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Ihr Konto wurde verifiziert.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("true", acct.patient.get("praxis_verified"));
        ok();
        // Dismissing the success dialog closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changeEmailAndPasswordReachTheServerAndThePendingEmailIsResentOrDiscarded() throws Exception {
        acct.signedIn();
        Activity mail = Acct.open("change_email_menuitem");
        Acct.type(mail, "email", "neu@example.org");
        Acct.type(mail, "password", Acct.PASSWORD);
        Acct.click(mail, "E-Mail-Adresse ändern");
        // Only the start of the message is matched.
        Acct.await("sent", () -> String.valueOf(Acct.dialog()).startsWith("Wir haben eine E-Mail an neu@example.org"));
        // The backend records the new address as pending_email.
        assertEquals("neu@example.org", acct.patient.get("pending_email"));
        ok();
        assertTrue(mail.isFinishing());

        // with the account reloaded, the pending address shows; its confirmation is sent again, then it is dropped
        ServiceLocator.getInstance().getService(AccountSource.class).reload();
        // The reopened screen offers resend and discard only once the reloaded account carries the
        // pending address.
        Acct.await("reloaded", () -> "neu@example.org".equals(Acct.account().pendingEmail));
        Activity again = Acct.open("change_email_menuitem");
        Acct.click(again, "Bestätigungs-E-Mail erneut senden");
        Acct.await("resent", () -> "Die Bestätigungs-E-Mail wurde gesendet.".equals(Acct.dialog()));
        // The backend's list of confirmation mails holds exactly this address, once.
        assertEquals(java.util.List.of("neu@example.org"), acct.backend.accountScreens.confirmationMails);
        ok();
        Acct.click(again, "Änderung verwerfen");
        // Discarding asks first, and ok confirms it.
        ok();
        Acct.await("discarded", again::isFinishing);
        assertEquals("", acct.patient.get("pending_email"));

        Activity pw = Acct.open("change_password");
        Acct.type(pw, "old", Acct.PASSWORD);
        Acct.type(pw, "new", "neuesPasswort1");
        Acct.type(pw, "confirm", "neuesPasswort1");
        Acct.click(pw, "Passwort ändern");
        Acct.await("changed", () -> "Erfolgreich gespeichert.".equals(Acct.dialog()));
        // The password stored on the backend is now the new one.
        assertEquals("neuesPasswort1", acct.patient.password);
    }

    @Test
    public void deletingTheAccountNeedsThePasswordThenReturnsToTheStart() throws Exception {
        acct.signedIn();
        Activity screen = Acct.open("delete_registration");
        assertEquals(AccountDeletionActivity.class, screen.getClass());
        Acct.type(screen, "password", "falsch123");
        // The delete button reacts to touch events, so press is used instead of click. A dialog
        // follows, which ok confirms before the refusal is awaited.
        Acct.press(screen, "Konto löschen");
        ok();
        Acct.await("refused", () -> "Das Passwort ist nicht korrekt.".equals(Acct.dialog()));
        // A refused deletion leaves the patient on the backend.
        assertTrue(acct.backend.patients.containsKey(acct.patient.id));

        Acct.type(screen, "password", Acct.PASSWORD);
        Acct.press(screen, "Konto löschen");
        ok();
        Acct.await("deleted", () -> !acct.backend.patients.containsKey(acct.patient.id));
        // After deletion the app starts LaunchActivityII. peekNextStartedActivity reads the next
        // started activity without taking it off the queue.
        Acct.await("start", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LaunchActivityII.class.getName());
        });
    }

    @Test
    public void anAccountMadeWithoutLoginGetsEmailAndPasswordButNoInvalidEmail() throws Exception {
        // an older install: the account's id and token stored, signed in by exchanging the token
        PracticeBackend.Patient old = acct.backend.accountScreens.accountWithoutLogin("Eva", "Muster", "11");
        // The credentials carry the id and the legacy token, with null as the third value.
        AccountInfo.getInstance().setCredentials(new UserCredentials(old.id, old.get("token"), null));
        AccountInfo.getInstance().logIn();
        // Work started by the login is allowed to finish before the exchange.
        TestMyApplication.awaitBackgroundWork();
        List<Object> done = new ArrayList<>();
        // The legacy token is exchanged and the account reloaded. Success and error both land in
        // done, so the wait below ends either way and then checks the user id.
        ServiceLocator.getInstance().getService(AuthTokenService.class).exchangeLegacyTokenForNew(old.get("token"))
                .flatMap(r -> ServiceLocator.getInstance().getService(AccountSource.class).reloadRX()).subscribe(done::add, done::add);
        Acct.await("signed in", () -> !done.isEmpty() && Acct.account() != null && old.id.equals(Acct.account().userId));

        Activity data = Acct.open("change_personal_data");
        Acct.type(data, "email", "eva@");
        Acct.click(data, "Speichern");
        // This is checked straight after the click without waiting. The invalid address is
        // therefore refused on the main thread, before any request.
        assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse ein.", Acct.dialog());
        assertFalse(data.isFinishing());

        Activity set = Acct.open("set_password");
        Acct.type(set, "mail", "eva.neu@example.org");
        Acct.type(set, "password", "eigenes123");
        Acct.type(set, "password_repeat", "eigenes123");
        Acct.click(set, "Zugang anlegen");
        Acct.await("created", set::isFinishing);
        // Creating the login stores the e-mail and password on the account that was made without
        // one.
        assertEquals("eva.neu@example.org", old.get("email"));
        assertEquals("eigenes123", old.password);
    }
}
