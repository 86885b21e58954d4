package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbetec.praxis_app.form.control.DateControl;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    Acct acct;

    @Before
    public void up() throws Exception {
        // org.robolectric.shadows.ShadowLog.stream = System.out;
        acct = new Acct();
    }

    @After
    public void down() {
        acct.backend.stop();
    }

    @Test
    public void personalDataAreSavedToTheServerAndShownAfterReload() throws Exception {
        acct.signedIn();
        Activity screen = Acct.open("change_personal_data");
        assertEquals("Muster", Acct.field(screen, "lastName").getText().toString());
        assertFalse(Acct.field(screen, "email").isEnabled());
        Acct.type(screen, "firstName", "Evi");
        Acct.type(screen, "phone", "0170 1234567");
        Acct.click(screen, "Speichern");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Acct.await("saved", screen::isFinishing);
        assertEquals("Evi", acct.patient.get("first_name"));
        assertEquals("01701234567", acct.patient.get("mobile"));

        Acct.await("reload", () -> "Evi".equals(Acct.account().firstName));
        Activity again = Acct.open("change_personal_data");
        assertEquals("Evi", Acct.field(again, "firstName").getText().toString());
        assertEquals("01701234567", Acct.field(again, "phone").getText().toString());
    }

    @Test
    public void aChildIsAddedEditedAndDeletedByLongPress() throws Exception {
        acct.signedIn();
        Activity patients = Acct.open("settings_extension_children");
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "add_patient", false));
        Activity input = Acct.follow();
        Acct.type(input, "firstName", "Paul");
        Acct.type(input, "lastName", "Muster");
        ((DateControl) Acct.control(input, "birthday")).onDateSet(null, 2019, 4, 3);
        Acct.click(input, "männlich");
        Acct.control(input, "insurance").performClick();
        Intent pick = shadowOf(input).getNextStartedActivityForResult().intent;
        ListVariantsActivity picker = (ListVariantsActivity) Acct.start(pick);
        Acct.await("insurances", () -> Acct.tapRow(picker.root.view, "Privat versichert", false));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        shadowOf(input).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Acct.click(input, "Speichern");
        Acct.await("added", input::isFinishing);
        assertEquals(PatientDataInputActivity.RESULT_SAVED, shadowOf(input).getResultCode());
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
        assertEquals("Paulchen", paul.get("first_name"));
        assertEquals(paul.get("id"), acct.patient.kids.get(1).get("id"));

        // a long press deletes him after the question
        Acct.await("reloaded", () -> "Paulchen".equals(Acct.account().getPatientById(paul.get("id")).firstName));
        Acct.resume(patients);
        assertTrue(Acct.tapRow(patients.getWindow().getDecorView(), "Paulchen Muster", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Acct.await("deleted", () -> acct.patient.kids.size() == 1);
        Acct.await("list", () -> !String.join("|", Acct.texts(patients)).contains("Paulchen") && String.join("|", Acct.texts(patients)).contains("Eva Muster"));
    }
}
