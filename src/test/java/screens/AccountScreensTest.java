package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
}
