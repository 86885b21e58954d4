/*
 * Drives the logbook screens and the app's sync against a local server that records journals and
 * their items. Each test signs in through Lb.signIn, hands the app the key from
 * AesCrypto.getSharedKey, and keeps the server and the key in fields; tearDown stops the server.
 * Actions go through list rows, screen clicks and activities taken from getNextStartedActivity.
 * Every outcome that depends on background sync is polled with await until the server or the local
 * database shows it, and ciphertext is decrypted with the same key to check its content.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.core.Res;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import app.storage.PreferenceStore;

import backend.JournalEndpoints;
import backend.PracticeBackend;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_ListInfo;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_SelectPatientActivity;
import com.elbetec.praxis_app.lzd.LZD_SelectTypeActivity;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.utils.KeystoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The logbook service in the services tab and the logbook sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class LogbookSyncTest {

    /**
     * Set by signIn and stopped after each test; it is still null if a test fails before signing
     * in.
     */
    private PracticeBackend backend;
    /**
     * The device's key: the tests decrypt the server's data with it and encrypt the second
     * device's entry with it.
     */
    private byte[] key;

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    /** Signs in; the device holds the patient's security key (as after its scan). */
    private String signIn() throws Exception {
        backend = Lb.signIn();
        key = AesCrypto.getSharedKey();
        // The same key is handed to the app's KeystoreService, so what the app encrypts can be
        // decrypted here.
        ServiceLocator.getInstance().getService(KeystoreService.class).useNewKey(key);
        // The patient's server id, used to look up its journals.
        return backend.findByEmail("eva@example.org").id;
    }

    private static void await(String what, BooleanSupplier condition) {
        Lb.await(what, condition);
    }

    private static int row(ListView list, java.util.function.Predicate<ListInfo> which) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Returns the first matching index; rows with a null item are skipped, and -1 means no
            // match.
            if (adapter.getListItem(i) != null && which.test(adapter.getListItem(i))) return i;
        }
        return -1;
    }

    /** A tap on a row as the list gives it (the screens check the row's view). */
    private static void tap(ListView list, int position) {
        // The row view is built by the adapter for that position and passed to performItemClick,
        // with the position doubling as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static ActivityController<FragmentActivity> servicesTab(ServicesFragment fragment) {
        ActivityController<FragmentActivity> tab = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The fragment goes into the activity's content view, and commitNow attaches it at once,
        // so getView is not null when the caller reads it.
        tab.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return tab;
    }

    private static boolean listed(ListView list, String uid) {
        // Only LZD_ListInfo rows count, matched by the uid of their logbook.
        return row(list, li -> li instanceof LZD_ListInfo && uid.equals(((LZD_ListInfo) li).logbook.uid)) >= 0;
    }

    private static List<Logbook> logbooks() {
        return Logbook.loadLZDLogbooks();
    }

    @Test
    public void aLogbookAddedFromTheServicesTabIsListedAndKeptEncryptedOnTheServer() throws Exception {
        String patientId = signIn();
        ServicesFragment fragment = new ServicesFragment();
        ActivityController<FragmentActivity> tab = servicesTab(fragment);
        ListView list = Lb.first(fragment.getView(), ListView.class);
        // The add row appears only once the services list has loaded, so it is awaited before its
        // index is read.
        await("add row", () -> row(list, li -> "lzd_service_name".equals(li.name)) >= 0);
        int add = row(list, li -> "lzd_service_name".equals(li.name));
        // This row is clicked with no view, unlike tap; the next activity the tab starts is the
        // type picker.
        list.performItemClick(null, add, add);

        // The type picker is built from the intent the services tab started, so it gets the extras
        // the tab put in.
        LZD_SelectTypeActivity types = Robolectric.buildActivity(LZD_SelectTypeActivity.class,
                shadowOf(tab.get()).getNextStartedActivity()).setup().get();
        ListView typeList = Lb.first(types.getWindow().getDecorView(), ListView.class);
        tap(typeList, row(typeList, li -> "rheuma".equals(li.name)));
        // The next button is found by its localized caption from Res.
        Lb.click(types.getWindow().getDecorView(), Res.getString("next"));

        LZD_SelectPatientActivity patients = Robolectric.buildActivity(LZD_SelectPatientActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        ListView patientList = Lb.first(patients.getWindow().getDecorView(), ListView.class);
        // The patient list fills in the background, so the row of the registered kid is awaited by
        // its first name.
        await("patients", () -> row(patientList, li -> li.name.startsWith("Max")) >= 0);
        tap(patientList, row(patientList, li -> li.name.startsWith("Max")));
        Lb.click(patients.getWindow().getDecorView(), Res.getString("next"));
        assertTrue(patients.isFinishing());

        // The new logbook is the only one stored, so index 0 is it.
        Logbook lb = logbooks().get(0);
        assertEquals("rheuma", lb.type);
        assertEquals("Max", lb.getPatient().firstName);
        // The tab goes through stop and restart as if the user came back to it, and the list is
        // then awaited to show the new logbook.
        tab.pause().stop().restart().start().resume(); // back on the tab
        await("listed", () -> listed(list, lb.uid));

        // the scheduled sync puts it on the server, its metadata encrypted with the security key
        await("on the server", () -> backend.journals.journalsOf(patientId).size() == 1);
        JournalEndpoints.Journal journal = backend.journals.journalsOf(patientId).get(0);
        // The server keeps the journal with type "encrypted" and no plain type name in its
        // metadata. Decrypting the Base64 metadata with the key gives JSON with real_type rheuma.
        assertEquals("encrypted", journal.type);
        assertFalse(journal.metadata.contains("rheuma"));
        assertTrue(AesCrypto.decryptBase64(journal.metadata, key).toText().contains("\"real_type\":\"rheuma\""));
        // The server's journal id must come back into the stored logbook as remote_id, compared as
        // text.
        await("remote id kept", () -> {
            Logbook stored = Logbook.loadLZDLogbook(lb.uid);
            return stored != null && String.valueOf(journal.id).equals(stored.remote_id);
        });
    }

    // ---------------------------------------------------------------- sync

    private static void setOnline(boolean online, NetworkInfo info) {
        // Going offline clears the active NetworkInfo and reports the network lost to every
        // registered callback; going online restores the given info and reports the network
        // available. The Network is read before the change, so callbacks get the same object both
        // ways.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(online ? info : null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (online) cb.onAvailable(network);
            else cb.onLost(network);
        }
    }

    private static void appSync() {
        // Triggers the app's update check; callers await whatever it sends or fetches.
        ServiceLocator.getInstance().getService(AppMessageService.class).sync();
    }

    /** The same patient on a second device: its own sign-in, an entry made there, sent as the app sends one. */
    private void secondDeviceAdds(long journalId, Event entry) throws Exception {
        // A password grant gives the second device its own token. The regex keeps only the
        // access_token value from the JSON reply; if that key were missing, the whole body would
        // be left.
        String token = post("patient_api/v1/oauth/token", null,
                "grant_type=password&email=eva%40example.org&password=geheim123").replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // The entry's JSON is encrypted with the patient's key and Base64-encoded, then
        // URL-encoded into the form body below.
        String comment = AesCrypto.encryptString(entry.toJSON(), key).toBase64String();
        // last_updated is sent in whole seconds since the epoch.
        post("patient_api/v1/items", token, "item[journal_id]=" + journalId + "&item[item_type]=encrypted"
                + "&item[last_updated]=" + (System.currentTimeMillis() / 1000L)
                + "&item[comment]=" + URLEncoder.encode(comment, "UTF-8"));
    }

    private String post(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        // A null token sends the request with no Authorization header, as the token request itself
        // needs.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status outside 200..299 fails the test with the path and the code; the reply body is
        // returned as UTF-8 text.
        assertTrue(path + ": " + c.getResponseCode(), c.getResponseCode() / 100 == 2);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A headache logbook of the signed-in patient, synced to the server by the app's update check. */
    private Logbook syncedLogbook(String patientId) {
        // The logbook comes from AsthmaLogbookTest.newLogbook, and appSync then has to create its
        // journal on the server.
        Logbook lb = AsthmaLogbookTest.newLogbook("headache");
        appSync();
        await("journal on the server", () -> backend.journals.journalsOf(patientId).size() == 1);
        // The stored logbook is awaited until the app has written a remote_id into it.
        await("remote id", () -> {
            Logbook stored = Logbook.loadLZDLogbook(lb.uid);
            return stored != null && !stored.remote_id.isEmpty();
        });
        // The update check is taken as finished once the inf_last_mod preference is written.
        await("update check done", () -> PreferenceStore.getDefaultPreferences().getString("inf_last_mod", null) != null);
        // The logbook is loaded again so the returned copy carries the remote_id.
        return Logbook.loadLZDLogbook(lb.uid);
    }

    @Test
    public void entriesMadeOfflineAreSentWhenTheServerIsReachedAndASecondDevicesEntriesArrive() throws Exception {
        String patientId = signIn();
        Logbook lb = syncedLogbook(patientId);
        // remote_id holds the server's journal id as text.
        long journalId = Long.parseLong(lb.remote_id);

        // offline: the network is gone and the server can't be reached
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept so that going online restores the same one.
        NetworkInfo network = cm.getActiveNetworkInfo();
        setOnline(false, network);
        NetworkingService net = ServiceLocator.getInstance().getService(NetworkingService.class);
        // With the network reported lost, the base URL is also pointed at an address the test
        // treats as unreachable, so any request made anyway fails.
        net.setApiBaseUrl("http://127.0.0.1:9");

        // The logbook screen is opened by uid through the logbook_id extra.
        LZD_LogbookActivity logbook = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        // This glyph's click must start the headache AddEventActivity, which is taken as the next
        // started activity.
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity()).setup().get();
        Lb.settle();
        // The form is read from the screen's private field form. getField sees only fields
        // declared on AddEventActivity itself.
        Form form = (Form) getField(add, "form");
        form.setValue("date", "05.03.2025");
        ((ListField) form.getField("daytime")).setValues(new HashSet<>(Collections.singleton(AddEventActivity.timeSource.get(0))));
        // Choice fields take values from the screen's static option lists: the first daytime, the
        // first pain type and the second duration. The intensity of 7 is what the server's copy is
        // checked for later.
        form.setValue("pain_type", AddEventActivity.painSource.get(0));
        form.setValue("intensity", "7");
        form.setValue("duration", AddEventActivity.durationSource.get(1));
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        // The screen finishes only when saving succeeds; otherwise the failure message shows all
        // form errors.
        assertTrue(form.getAllErrors().toString(), add.isFinishing());

        // the sync the entry scheduled fails and leaves the items marked for the next one
        await("items sync pending", () -> PreferenceStore.getDefaultPreferences().getBoolean("lbs_items_sync_required", false));
        // lbs_items_sync_required marks the failed items sync, and the server has no item for the
        // journal yet.
        assertTrue(backend.journals.itemsOf(journalId).isEmpty());

        // the server is reached again: the next update check sends the entry, encrypted
        net.setApiBaseUrl(backend.baseUrl());
        setOnline(true, network);
        appSync();
        await("entry on the server", () -> backend.journals.itemsOf(journalId).size() == 1);
        String sent = AesCrypto.decryptBase64(backend.journals.itemsOf(journalId).get(0).comment, key).toText();
        // The saved intensity of 7 is expected as ivalue 7 in the decrypted entry.
        assertTrue(sent, sent.contains("\"ivalue\":7"));
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        // The local event of this logbook is awaited until its syncid is no longer 0; exactly one
        // event must match.
        await("sync id kept", () -> events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid),
                EventDao.Properties.Syncid.notEq(0L)).list().size() == 1);

        // an entry made on a second device arrives with the next update check
        Event other = new Event();
        other.typ = "headache";
        other.start = new Date(1741600000000L);
        // finish is 60 000 ms, one minute, after start. ivalue 3 is what picks this entry out
        // below.
        other.finish = new Date(1741600060000L);
        other.ivalue = 3L;
        other.rvalue = 2.0;
        other.value = "1";
        other.comment = "{\"intensity\":\"3\"}";
        secondDeviceAdds(journalId, other);
        await("second device's entry", () -> backend.journals.itemsOf(journalId).size() == 2);
        // The item's last_updated is in whole seconds; this pause puts the next update check at
        // least one second after it.
        Thread.sleep(1000);
        appSync();
        // Both entries, the one made here and the one that arrived, now belong to the logbook.
        await("arrived", () -> events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid)).list().size() == 2);
        // unique() picks the arrived entry by its ivalue of 3, and its type and start must survive
        // the encrypted round trip.
        Event arrived = events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid),
                EventDao.Properties.Ivalue.eq(3L)).unique();
        assertEquals("headache", arrived.typ);
        assertEquals(other.start, arrived.start);
    }

    @Test
    public void deletingALogbookInTheServicesTabDeletesItOnTheServer() throws Exception {
        String patientId = signIn();
        Logbook lb = syncedLogbook(patientId);
        ServicesFragment fragment = new ServicesFragment();
        servicesTab(fragment);
        ListView list = Lb.first(fragment.getView(), ListView.class);
        await("listed", () -> listed(list, lb.uid));

        int r = row(list, li -> li instanceof LZD_ListInfo && lb.uid.equals(((LZD_ListInfo) li).logbook.uid));
        // The long-click goes straight to the list's listener, with no row view. It must open a
        // confirmation dialog, whose positive button is pressed next.
        list.getOnItemLongClickListener().onItemLongClick(list, null, r, r);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is checked on the server first, then in the list, then in local storage.
        await("deleted on the server", () -> backend.journals.journalsOf(patientId).isEmpty());
        await("gone from the list", () -> !listed(list, lb.uid));
        assertTrue(logbooks().isEmpty());
    }

    private static Object getField(Object o, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own runtime class, not inherited ones;
        // setAccessible lets a private field be read.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
