/*
 * Drives the study flows of a parent's account under Robolectric, against a local practice backend
 * whose patient has one kid with id 7001. Each test has the backend give a study and a form
 * template for that kid, then opens it from the services tab or from a message. It then steps
 * through whatever that study leads to, building each started activity from the Intent the
 * previous one left in its shadow queue: the consent screen, the form overview, a group form, the
 * parent-data screen or the contract. Each step checks what the backend received.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import backend.StudyEndpoints;

import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.coronababy.UeAddInfoActivity;
import com.elbetec.praxis_app.form.control.DateControl;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.coronababy.form.DetailFormActivity;
import com.elbetec.praxis_app.coronababy.form.MainFormActivity;
import com.elbetec.praxis_app.coronababy.form.ProbandInfoActivity;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;
import com.elbetec.praxis_app.ui.formrenderer.fields.RadioScalaViewRow;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import com.google.firebase.messaging.RemoteMessage;

import screens.Acct;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A kid's study from the services tab, through consent, groups, save and send. */
@RunWith(RobolectricTestRunner.class)
public class ChildStudiesTest {
    /**
     * One group (g1) with a single number field "hours" that must not be empty and may not exceed
     * 24, so 30 fails the minMax validator and 11 passes.
     */
    static final String XML = "<form name=\"kind\"><fieldset name=\"main\"><group name=\"g1\" title=\"Schlaf\">"
            + "<field type=\"number\" name=\"hours\" title=\"Wie viele Stunden schläft Ihr Kind?\">"
            + "<validator type=\"notempty\"/><validator type=\"minMax\" max=\"24\"/></field></group></fieldset></form>";
    /**
     * Services-tab row title for a kid's study: the template title, then the kid's first and last
     * name in brackets.
     */
    static final String ROW = "Fragebogen Kind (für Mia Muster)";

    /**
     * The practice's patient is a parent with exactly one kid; the kid id 7001 is the one every
     * study and message below is given for, so rows carry this kid's name.
     */
    static Practice practiceWithKid() throws Exception {
        return new Practice(patient -> {
            patient.fields.put("kids_relation", "Elternteil");
            Map<String, String> kid = new LinkedHashMap<>();
            kid.put("id", "7001");
            kid.put("first_name", "Mia");
            kid.put("last_name", "Muster");
            kid.put("birthday", "12.03.2019");
            patient.kids.add(kid);
        });
    }

    backend.PracticeBackend started;

    @After
    public void stop() {
        if (started != null) started.stop();
    }

    @Test
    public void kidsStudyOpensConsentThenGroupsAndIsSavedAndSent() throws Exception {
        Practice p = practiceWithKid();
        // Study 6 for kid 7001 with form template 40; the returned Template records every upload
        // the app makes for that template (uploads) and the latest one (upload).
        StudyEndpoints.Template t = p.backend.studies.give(p.patient, "7001", 6, "Schlaf im ersten Jahr")
                .form(40, "Fragebogen Kind", XML);
        // Result text without a scheme; after sending, the overview links it as an https address
        // (checked at the end).
        t.resultText = "kinderpraxis.example/punktwerte";
        p.backend.studies.give(p.patient, "7001", 8, "U+E").form(80, "Fragebogen U+E", XML);
        // the services tab's pull fetches the kid's studies (studies.xml) too
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        // Pulls the list until the kid's row appears and returns its index; a negative index fails
        // the assertion below.
        int row = StudySendTest.refreshUntil(list, ROW);
        StringBuilder names = new StringBuilder();
        ListAdapter ad = (ListAdapter) list.getAdapter();
        // Collects every row name ("-" for rows without an item) only for the failure message,
        // together with how many studies are stored locally.
        for (int i = 0; i < ad.getCount(); i++) names.append(ad.getListItem(i) == null ? "-" : ad.getListItem(i).name).append("|");
        org.junit.Assert.assertTrue(names + " studies.xml: " + com.elbetec.praxis_app.coronababy.model.Studies.loadStudies().size(), row >= 0);
        assertTrue(Practice.texts(ad.getView(row, null, list)).contains(ROW));

        // study 8 (U+E, known to this build) opens its form's groups, not the app-update prompt
        int ue = Practice.row(ad, "Fragebogen U+E (für Mia Muster)");
        list.performItemClick(null, ue, ue);
        // The U+E overview shows one group row because the form XML has one group.
        MainFormActivity ueForm = Robolectric.buildActivity(MainFormActivity.class, shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        assertEquals(1, FormStackTest.nodes(ueForm.root, FormGroupRow.class, new ArrayList<>()).size());
        // Study 6 has no stored consent, so its row opens the consent screen rather than the form.
        list.performItemClick(null, row, row);
        Intent open = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(ProbandInfoActivity.class.getName(), open.getComponent().getClassName());

        // consenting opens the form
        ProbandInfoActivity consent = Robolectric.buildActivity(ProbandInfoActivity.class, open).setup().get();
        ((LayoutNode) ReflectionHelpers.getField(consent, "startBtn")).view.performClick();
        // Pressing start before any consent choice shows the mismatch alert and starts nothing.
        assertEquals(Res.getString("coronababy_consent_agree_not_match"), StudySendTest.message(ShadowAlertDialog.getLatestDialog()));
        // Choosing the first radio row is the agreeing answer; after it, start opens the form
        // overview.
        FormStackTest.nodes(consent.root, RadioScalaViewRow.class, new ArrayList<>()).get(0).view.performClick();
        ((LayoutNode) ReflectionHelpers.getField(consent, "startBtn")).view.performClick();
        Intent form = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainFormActivity.class.getName(), form.getComponent().getClassName());

        // its groups; a group opens, is filled and saved (uploaded, not sent)
        ActivityController<MainFormActivity> c = Robolectric.buildActivity(MainFormActivity.class, form).setup();
        MainFormActivity main = c.get();
        // Tapping the only group row starts the group's own form screen.
        StudySendTest.tap(FormStackTest.nodes(main.root, FormGroupRow.class, new ArrayList<>()).get(0).view);
        Intent groupIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailFormActivity.class.getName(), groupIntent.getComponent().getClassName());
        DetailFormActivity group = Robolectric.buildActivity(DetailFormActivity.class, groupIntent).setup().get();
        FieldView hours = FormStackTest.fieldView(group.root, "hours");
        FormStackTest.editText(hours.view).setText("30");
        // The first toolbar button saves the group.
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        // The save with 30 still makes one upload, yet the field then shows the minMax error under
        // its title.
        Practice.waitFor(() -> t.uploads.size() == 1);
        assertTrue(Practice.texts(hours.view).contains(Res.formatString("error_minMax", "Wie viele Stunden schläft Ihr Kind?")));
        FormStackTest.editText(hours.view).setText("11");
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();
        // Second save with a valid 11 makes the second upload; sent "0" marks it as saved but not
        // sent.
        Practice.waitFor(() -> t.uploads.size() == 2);
        assertEquals("0", t.upload.get("sent").getAsString());
        assertEquals("11", t.upload.getAsJsonObject("content").get("hours").getAsString());
        // Pausing and resuming the overview brings it back to the foreground, as happens when the
        // group screen closes.
        c.pause().resume();

        // sending uploads it sent; the services tab shows it as sent
        assertEquals(Res.getString("ebi_form_send_caption").toUpperCase(), Practice.find(main.root.view, GreenButton.class).getCaptionLbl());
        StudySendTest.tap(Practice.find(main.root.view, GreenButton.class));
        // Sending makes a third upload with sent "1".
        Practice.waitFor(() -> t.uploads.size() == 3);
        assertEquals("1", t.upload.get("sent").getAsString());
        // Each try builds a fresh services tab and looks up the row; the wait ends only when the
        // row exists and carries the sent icon.
        Practice.waitFor(() -> {
            ListAdapter adapter = (ListAdapter) Practice.list(Practice.servicesTab().getView()).getAdapter();
            int shown = Practice.row(adapter, ROW); // none while the list is rebuilt
            return shown >= 0 && "\ue5ca".equals(adapter.getListItem(shown).icon);
        });

        // the practice's results address is linked below the sent form
        LayoutNode results = ReflectionHelpers.getField(main, "resultTV");
        assertTrue(!results.isHidden() && results.view.getHeight() > 0);
        // Drops any pending started Intent so the next read is the one the link click starts.
        shadowOf(main).getNextStartedActivity();
        results.view.performClick();
        assertEquals("https://kinderpraxis.example/punktwerte", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The U+E row asks the parent's data, saves it as the study's patient, then the contract opens. */
    @Test
    public void ueRowSavesBirthdayGenderAndInsuranceThenOpensTheContract() throws Exception {
        Practice p = practiceWithKid();
        started = p.backend;
        // Maps the relation the parent gets on saving to a contract id and title, so a contract is
        // there to sign.
        p.backend.accountScreens.contractsByRelation.put("upluse_patient", new String[]{"3", "Teilnahmeerklärung Elternteil"});
        p.backend.studies.give(p.patient, "7001", 7, "U+E").form(70, "Fragebogen U+E", XML);
        UeAddInfoActivity screen = openUe();
        String captions = Practice.texts(screen.root.view);
        // Texts are joined with "|", so each section caption is matched as a whole upper-case
        // entry.
        assertTrue(captions, captions.contains("IHRE DATEN|") && captions.contains("VERSICHERUNG IHRES KINDES|"));
        enterParentAndInsurance(screen);
        // This insurance number fails the app's checksum; the alert below proves nothing was
        // saved.
        FormStackTest.editText(Acct.control(screen, "kid_insurance_number")).setText("A123456781");
        StudySendTest.tap(Practice.find(screen.root.view, GreenButton.class));
        assertEquals(Res.getString("checksum_failed"), StudySendTest.message(ShadowAlertDialog.getLatestDialog()));
        // A number that passes the checksum, so the next tap saves.
        FormStackTest.editText(Acct.control(screen, "kid_insurance_number")).setText("A123456780");
        StudySendTest.tap(Practice.find(screen.root.view, GreenButton.class));

        // the practice's push makes the app reload the account: its own reload after the new patient is
        // dropped while the kid update's reload still runs (AccountSource.reload), leaving the 60 s sync
        Practice.waitFor(() -> p.patient.kids.size() == 2);
        Bundle push = new Bundle();
        push.putString("action", "clean_account");
        push.putLong("google.sent_time", System.currentTimeMillis());
        GcmMessagingService gcm = Robolectric.buildService(GcmMessagingService.class).create().get();
        // Sends the clean_account push repeatedly until the screen has started something; peek
        // leaves that Intent queued for the read below.
        Practice.waitFor(() -> {
            if (shadowOf(screen).peekNextStartedActivity() == null) gcm.onMessageReceived(new RemoteMessage(push));
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        Map<String, String> parent = p.patient.kids.get(1);
        assertEquals("upluse_patient", parent.get("patient_relation"));
        // The date set with month index 4 is stored as 1990-05-03, since the picker callback
        // counts months from zero.
        assertEquals("1990-05-03", parent.get("birthday"));
        assertEquals("male", parent.get("sex"));
        assertEquals("101", parent.get("insurance_id"));
        // The kid that was already there (index 0) is relabelled as the U+E kid.
        assertEquals("upluse_kid", p.patient.kids.get(0).get("patient_relation"));
        Intent contract = shadowOf(screen).getNextStartedActivity();
        assertEquals(UPlusEContractActivity.class.getName(), contract.getComponent().getClassName());
        UPlusEContractActivity shown = Robolectric.buildActivity(UPlusEContractActivity.class, contract).setup().get();
        org.junit.Assert.assertTrue(Practice.texts(shown.root.view).contains("Teilnahmeerklärung Elternteil"));
    }

    @Test
    public void aChainedFormWhoseNextPartIsNotThereIsSavedAndClosed() throws Exception {
        Practice p = practiceWithKid();
        started = p.backend;
        // template 12 leads on to 13, which the practice has not given
        StudyEndpoints.Template t = p.backend.studies.give(p.patient, "7001", 3, "Vorsorge").form(12, "Vorsorge Teil 1", XML);
        // Stored consent for study 3 makes the row open the form overview directly, skipping the
        // consent screen.
        app.storage.PreferenceStore.getDefaultPreferences().edit().putBoolean("study3_consent_key", true).commit();
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        int row = StudySendTest.refreshUntil(list, "Vorsorge Teil 1 (für Mia Muster)");
        list.performItemClick(null, row, row);
        MainFormActivity main = Robolectric.buildActivity(MainFormActivity.class, shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        StudySendTest.tap(FormStackTest.nodes(main.root, FormGroupRow.class, new ArrayList<>()).get(0).view);
        DetailFormActivity group = Robolectric.buildActivity(DetailFormActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        FormStackTest.editText(FormStackTest.fieldView(group.root, "hours").view).setText("11");
        FormStackTest.nodes(group.root, YToolbarTextButton.class, new ArrayList<>()).get(0).getButton().performClick();

        // One upload, and the group screen finishes on its own because template 13 is not there to
        // go on to.
        Practice.waitFor(() -> t.uploads.size() == 1 && group.isFinishing());
        assertEquals("11", t.upload.getAsJsonObject("content").get("hours").getAsString());
        // No further screen is started after the group closes.
        org.junit.Assert.assertNull(shadowOf(group).getNextStartedActivity());
    }

    /** Opens the U+E row of the services tab; the screen is returned once its kid's insurance number shows. */
    private static UeAddInfoActivity openUe() throws Exception {
        // Same route as the user takes: services tab, pull, then tap the U+E row.
        ServicesFragment tab = Practice.servicesTab();
        ListView list = Practice.list(tab.getView());
        // The row is found by the text ue_contract_title.
        int row = StudySendTest.refreshUntil(list, "ue_contract_title");
        list.performItemClick(null, row, row);
        UeAddInfoActivity screen = Robolectric.buildActivity(UeAddInfoActivity.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();
        // Acct.control throws an AssertionError until the control exists, so that throw counts as
        // not ready yet and the wait goes on.
        Practice.waitFor(() -> {
            try {
                return Acct.control(screen, "kid_insurance_number") != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        return screen;
    }

    /** Enters the parent's birthday and gender and picks AOK Nordost as the kid's insurance. */
    private static void enterParentAndInsurance(UeAddInfoActivity screen) throws Exception {
        ((DateControl) Acct.control(screen, "birthday")).onDateSet(null, 1990, 4, 3);
        Acct.click(Acct.control(screen, "gender"), "männlich");
        Acct.control(screen, "insurance").performClick();
        // The insurance control starts its picker for a result; that Intent is built into the
        // picker screen.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ListVariantsActivity picker = Robolectric.buildActivity(ListVariantsActivity.class, pick).setup().get();
        ListView insurances = Practice.list(picker.root.view);
        // The picker fills its list asynchronously, so the wait runs until the wanted row appears.
        Practice.waitFor(() -> Practice.row((ListAdapter) insurances.getAdapter(), "AOK Nordost") >= 0);
        int aok = Practice.row((ListAdapter) insurances.getAdapter(), "AOK Nordost");
        insurances.performItemClick(null, aok, aok);
        Practice.waitFor(picker::isFinishing);
        // Removes the picker's Intent from the plain started queue, so later reads see only what
        // the screen starts next.
        shadowOf(screen).getNextStartedActivity();
        // Hands the picker's result code and Intent back to the screen, as returning from it
        // would.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void ueSaveWithoutAContractToSignEndsItsProgress() throws Exception {
        Practice p = practiceWithKid();
        started = p.backend;
        // No contract is mapped for the parent's relation in this test.
        p.backend.studies.give(p.patient, "7001", 7, "U+E").form(70, "Fragebogen U+E", XML);
        UeAddInfoActivity screen = openUe();
        enterParentAndInsurance(screen);
        FormStackTest.editText(Acct.control(screen, "kid_insurance_number")).setText("A123456780");
        StudySendTest.tap(Practice.find(screen.root.view, GreenButton.class));
        // The progress dialog opened by the tap, captured before the save finishes.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();

        // saved; with no contract to sign the screen stays, and its progress ends
        Practice.waitFor(() -> p.patient.kids.size() == 2);
        // The save ends with the dialog closed even though no contract screen is started.
        Practice.waitFor(() -> !progress.isShowing());
        assertEquals("upluse_kid", p.patient.kids.get(0).get("patient_relation"));
    }

    /** In this (kin) build a study's form overview is MainFormActivity. */
    @Test
    public void messageThatLinksAStudyOpensItsFormOverview() throws Exception {
        Practice p = practiceWithKid();
        p.backend.studies.give(p.patient, "7001", 6, "Schlaf im ersten Jahr").form(40, "Fragebogen Kind", XML);
        // the practice's push makes the app fetch its updates ("Study" on a new install): the kid's studies too
        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(area8.SyncTest.push(Map.of("action", "force_update")));
        Practice.waitFor(() -> !com.elbetec.praxis_app.coronababy.model.Studies.loadStudies().isEmpty());
        // Stored consent for study 6, so the link leads straight to the form overview.
        app.storage.PreferenceStore.getDefaultPreferences().edit().putBoolean("study6_consent_key", true).commit();
        // The confirmable action's ids match what was given above: study 6, kid 7001, template 40.
        p.backend.messages.send(p.patient.id, "7001", "Ihre Studie", "Bitte füllen Sie den Fragebogen aus.").confirmable(
                "{\"action\":\"go_directly_to_study\",\"study_id\":6,\"kid_id\":7001,\"template_id\":40}");

        com.elbetec.praxis_app.messages.fragments.MyMessagesFragment messages = new com.elbetec.praxis_app.messages.fragments.MyMessagesFragment();
        androidx.fragment.app.FragmentActivity tab = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        // The messages fragment is hosted in a bare activity so its list and pull-to-refresh
        // exist.
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, messages).commitNow();
        ListView list = Practice.find(messages.getView(), ListView.class);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly triggers the same fetch as a pull.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                Practice.find(messages.getView(), androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class), "mListener");
        pull.onRefresh();
        // The wait ends once the single row is a message entry.
        Practice.waitFor(() -> list.getAdapter().getCount() == 1
                && ((ListAdapter) list.getAdapter()).getListItem(0) instanceof com.elbetec.praxis_app.messages.MessagesListInfo);
        list.performItemClick(null, 0, 0);
        android.app.Activity message = Robolectric.buildActivity(com.elbetec.praxis_app.messages.activities.MessageActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup().get();
        // Runs pending main-looper work so the message screen has laid out its participate button.
        Practice.idle();
        View participate = ((LayoutNode) ReflectionHelpers.getField(message, "participateButton")).view;
        assertEquals(Res.getString("to_study").toUpperCase(), ((GreenButton) participate).getCaptionLbl());
        // The participate button starts the study's form overview.
        StudySendTest.tap(participate);

        Intent form = shadowOf(message).getNextStartedActivity();
        assertEquals(MainFormActivity.class.getName(), form.getComponent().getClassName());
        MainFormActivity overview = Robolectric.buildActivity(MainFormActivity.class, form).setup().get();
        // The overview shows the XML's single group, titled "Schlaf".
        assertEquals(1, FormStackTest.nodes(overview.root, FormGroupRow.class, new ArrayList<>()).size());
        org.junit.Assert.assertTrue(Practice.texts(overview.root.view).contains("Schlaf"));
    }
}
