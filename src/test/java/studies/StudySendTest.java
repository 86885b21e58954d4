/*
 * Drives the study form screens end to end against the practice backend. A form is given to the
 * patient, appears in the services tab after refreshing, and opens as an overview screen and a
 * group screen, where it is validated, saved and sent while the backend's recorded uploads are
 * checked. Shared helpers tap layout-kit buttons with raw touch events, read a dialog's message
 * and pull to refresh until a row appears. Each test takes started intents from the starting
 * activity's shadow and builds the next screen itself, and it polls with Practice.waitFor because
 * uploads and cache writes finish on background threads.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import app.crypto.AesCrypto;

import backend.PracticeBackend;
import backend.StudyEndpoints;

import com.elbetec.praxis_app.TestMyApplication;

import crypto.Keys;

import java.security.KeyPair;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import de.elbetec.libs.forms.Form2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Sending a study form, its scores, and a message that links a study. */
@RunWith(RobolectricTestRunner.class)
public class StudySendTest {
    /**
     * One required string field (the notempty validator) and two number fields that both count
     * toward the "schlaf" score. The first test enters 2 and 3 and expects the score 5.
     */
    static final String XML = "<form name=\"schlaf\"><fieldset name=\"main\"><group name=\"g1\" title=\"Allgemein\">"
            + "<field type=\"string\" name=\"name\" title=\"Name\">"
            + "<validator type=\"notempty\"/></field>"
            + "<field type=\"number\" name=\"q1\" title=\"Wie oft wachen Sie nachts auf?\" score-for=\"schlaf\"/>"
            + "<field type=\"number\" name=\"q2\" title=\"Wie müde sind Sie morgens?\" score-for=\"schlaf\"/>"
            + "</group></fieldset></form>";

    /** A finger down and up on a button of the layout kit. */
    static void tap(View v) {
        // A DOWN and then an UP at the view's origin with one timestamp, each recycled after
        // dispatch. The three looper steps afterwards let the click's callbacks run.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        Practice.idle(3);
    }

    static String message(Dialog d) {
        // Fails with a NullPointerException when the dialog has no view with the id
        // android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Pulls the services tab until the row shows; returns its position. */
    static int refreshUntil(ListView list, String name) throws Exception {
        // The list's direct parent must be the SwipeRefreshLayout, or the cast fails.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        // Pulls at most five times and stops as soon as the row is there. If the row never shows,
        // the method returns -1.
        for (int i = 0; i < 5 && Practice.row((ListAdapter) list.getAdapter(), name) < 0; i++) {
            pull.onRefresh();
            Practice.idle();
        }
        // the pulls' syncs (the studies, in this kin build also the kids' studies) rewrite the
        // studies' files: they end before the test goes on
        com.elbetec.praxis_app.TestMyApplication.awaitBackgroundWork();
        return Practice.row((ListAdapter) list.getAdapter(), name);
    }

    @Test
    public void sendingValidatesAsksAndUploadsTheFormSentThenShowsItsScores() throws Exception {
        Practice p = new Practice();
        StudyEndpoints.Study study = p.backend.studies.give(p.patient, null, 3, "Schlafstudie");
        // Status is set on the backend's study before the tab is built, so the first sync already
        // carries it.
        study.status = 2;
        StudyEndpoints.Template t = study.form(31, "Fragebogen Schlaf", XML);
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        int row = refreshUntil(list, "Fragebogen Schlaf");
        list.performItemClick(null, row, row);
        Intent open = shadowOf(tab.getActivity()).getNextStartedActivity();
        ActivityController<FormOverviewController> c = Robolectric.buildActivity(FormOverviewController.class, open).setup();
        FormOverviewController overview = c.get();
        // The send button is a private field of the overview, so reflection reads it and the tap
        // goes to its LayoutNode's view.
        View send = ((de.elbetec.libs.layout.LayoutNode) ReflectionHelpers.getField(overview, "sendButton")).view;

        // the name is required: nothing is sent, the group is marked and the field has its message
        tap(send);
        Dialog incomplete = ShadowDialog.getLatestDialog();
        assertEquals("Bitte füllen Sie alle Pflichtfelder aus.", message(incomplete));
        incomplete.dismiss();
        assertTrue(Practice.texts(overview.root.view).contains("\ue001"));
        Form2 form = ReflectionHelpers.getField(overview, "formDef");
        assertEquals("Bitte füllen Sie das Feld „Name“ aus.", form.getField("name").getFirstNiceError());
        // Failed validation sends nothing to the backend.
        assertTrue(t.uploads.isEmpty());

        // the group row opens the group; it is filled and saved
        tap(FormStackTest.nodes(overview.root, FormGroupRow.class, new ArrayList<>()).get(0).view);
        ActivityController<FormContentController> groupScreen = Robolectric.buildActivity(FormContentController.class,
                shadowOf(overview).getNextStartedActivity()).setup();
        FormContentController group = groupScreen.get();
        FormStackTest.editText(FormStackTest.fieldView(group.root, "name").view).setText("Erika");
        FormStackTest.editText(FormStackTest.fieldView(group.root, "q1").view).setText("2");
        FormStackTest.editText(FormStackTest.fieldView(group.root, "q2").view).setText("3");
        // The first toolbar text button is the group screen's save button.
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        // the saved group closes and is destroyed while its upload runs
        assertTrue(group.isFinishing());
        // The group screen is paused, stopped and destroyed at once, so the upload has to finish
        // without that screen.
        groupScreen.pause().stop().destroy();
        Practice.waitFor(() -> t.uploads.size() == 1);
        // The key is "form_completed_" followed by the server's content id, so content id 7 gives
        // form_completed_7. It is false until the app sets it.
        Practice.waitFor(() -> app.storage.PreferenceStore.getDefaultPreferences().getBoolean("form_completed_" + t.contentId, false));
        assertEquals("0", t.upload.get("sent").getAsString());
        // The overview goes through onPause and onResume, as it does when the user returns to it
        // from the group screen.
        c.pause().resume();

        // sending again (after the button's 2 s guard) asks first, then uploads it sent
        Thread.sleep(2100);
        tap(send);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Möchten Sie den Fragebogen jetzt absenden? Danach ist er nicht mehr änderbar.", message(confirm));
        // Confirming starts the second upload, which the backend records next to the first.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Practice.waitFor(() -> t.uploads.size() == 2);
        assertEquals("1", t.upload.get("sent").getAsString());
        assertEquals("Erika", t.upload.getAsJsonObject("content").get("name").getAsString());
        // After sending, the stored form still has the server's content id as its id.
        assertEquals(t.contentId, new StudiesService().loadStudy(3).formulars.get(0).id);

        // marked sent, with the scores (those the PDF export prints) shown
        Practice.waitFor(() -> {
            Study kept = new StudiesService().loadStudy(3); // none while a sync rewrites the file
            return kept != null && kept.formulars.get(0).sent;
        });
        // The scores are drawn only after the sent state comes back, so the text is polled for.
        Practice.waitFor(() -> Practice.texts(overview.root.view).contains("IHRE PUNKTWERTE"));
        String shown = Practice.texts(overview.root.view);
        // The score section is the heading, a blank line and one bullet per score. With 2 and 3
        // entered, the value is 5.
        assertTrue(shown, shown.contains("IHRE PUNKTWERTE:\n\n• schlaf_score: 5"));
    }

    @Test
    public void aFormOfThePatientsSecondStudyIsSentAndKeptAsSent() throws Exception {
        Practice p = new Practice();
        // Study 3 is given first, so the form sent here belongs to the patient's second study, id
        // 5, which loadStudy(5) reads back below.
        p.backend.studies.give(p.patient, null, 3, "Schlafstudie").form(31, "Fragebogen Schlaf", XML);
        StudyEndpoints.Template t = p.backend.studies.give(p.patient, null, 5, "Bewegungsstudie").form(51, "Fragebogen Bewegung",
                "<form name=\"bewegung\"><fieldset name=\"main\"><group name=\"g1\" title=\"Allgemein\">"
                        + "<field type=\"number\" name=\"q1\" title=\"Wie oft treiben Sie Sport?\"/></group></fieldset></form>");
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        int row = refreshUntil(list, "Fragebogen Bewegung");
        list.performItemClick(null, row, row);
        FormOverviewController overview = Robolectric.buildActivity(FormOverviewController.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        // This form has no required field, so validation passes. One tap, with no dialog answered
        // in this test, is followed by the single upload, marked sent.
        tap(((de.elbetec.libs.layout.LayoutNode) ReflectionHelpers.getField(overview, "sendButton")).view);
        Practice.waitFor(() -> t.uploads.size() == 1);
        assertEquals("1", t.upload.get("sent").getAsString());
        Practice.waitFor(() -> {
            Study kept = new StudiesService().loadStudy(5); // none while a sync rewrites the file
            return kept != null && kept.formulars.get(0).sent;
        });
    }

    @Test
    public void anEncryptedFormIsSavedAndSentUnderAKeyBundleTheDoctorOpens() throws Exception {
        FormStackTest.loadTheme();
        // This test does not use Practice. The backend, the doctor's key pair, the registered
        // patient and the patient's stored security key all come from the application and Keys
        // helpers, and they are set up before the tab is built.
        PracticeBackend backend = TestMyApplication.backend();
        KeyPair doctor = Keys.doctorKey(backend);
        PracticeBackend.Patient eva = Keys.registeredInTheApp(backend);
        Keys.securityKeyStored(backend, eva);
        StudyEndpoints.Template t = backend.studies.give(eva, null, 3, "Schlafstudie").form(31, "Fragebogen Schlaf", XML);
        // Set after form() and before the tab's first sync, so the app receives the template as
        // encrypted.
        t.encrypted = true;
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        int row = refreshUntil(list, "Fragebogen Schlaf");
        list.performItemClick(null, row, row);
        // the row checks the keys first, then opens the form
        Practice.waitFor(() -> shadowOf(tab.getActivity()).peekNextStartedActivity() != null);
        Intent open = shadowOf(tab.getActivity()).getNextStartedActivity();
        FormOverviewController overview = Robolectric.buildActivity(FormOverviewController.class, open).setup().get();
        tap(FormStackTest.nodes(overview.root, FormGroupRow.class, new ArrayList<>()).get(0).view);
        FormContentController group = Robolectric.buildActivity(FormContentController.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        FormStackTest.editText(FormStackTest.fieldView(group.root, "name").view).setText("Erika");
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        Practice.waitFor(() -> { // uploaded, and the server's id of the form stored by the app (it rewrites the cache)
            Study s = new StudiesService().loadStudy(3);
            return t.uploads.size() == 1 && s != null && s.formulars.get(0).id == t.contentId;
        });

        // the cache as a sync leaves it when it cannot open the content yet: the server's cipher text;
        // the form opened again decrypts it, and sending asks, then uploads it sent and encrypted again
        List<Study> cached = new StudiesService().loadStudiesFromFile();
        // The stored content is replaced by the content object of the last upload, and its key
        // bundle id is copied too, then written back. The reopened form therefore has to decrypt
        // it.
        cached.get(0).formulars.get(0).content = json.FormValues.parse(t.upload.getAsJsonObject("content").toString());
        cached.get(0).formulars.get(0).keyBundleId = t.upload.get("key_bundle_id").getAsLong();
        new StudiesService().saveStudies(cached);
        // The row's first intent is reused to build a fresh overview.
        FormOverviewController again = Robolectric.buildActivity(FormOverviewController.class, open).setup().get();
        Practice.waitFor(() -> {
            // Read by reflection on each poll, because the field stays null until the content has
            // been decrypted and read.
            Form2 def = ReflectionHelpers.getField(again, "formDef"); // set once the content is read
            return def != null && "Erika".equals(def.getFieldValue("name"));
        });
        tap(((de.elbetec.libs.layout.LayoutNode) ReflectionHelpers.getField(again, "sendButton")).view);
        // The positive button of the latest dialog confirms the send.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Practice.waitFor(() -> {
            Study kept = new StudiesService().loadStudy(3); // none while a sync rewrites the file
            return kept != null && kept.formulars.get(0).sent;
        });
        assertEquals("1", t.upload.get("sent").getAsString());

        // each upload is encrypted under a key bundle whose key the doctor unwraps
        for (com.google.gson.JsonObject up : t.uploads) {
            byte[] key = Keys.doctorUnwraps(backend, up.get("key_bundle_id").getAsLong(), doctor);
            String plain = AesCrypto.decryptHexString(up.getAsJsonObject("content").get("encrypted").getAsString(), key).toText();
            assertEquals("Erika", com.google.gson.JsonParser.parseString(plain).getAsJsonObject().get("name").getAsString());
        }
    }
}
