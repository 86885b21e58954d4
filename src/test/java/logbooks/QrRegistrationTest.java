/*
 * Drives QR registration through the app's own screens against a local PracticeBackend. signIn
 * points both the networking service and the translated LZD server address at the backend's TLS
 * base URL. scan walks from the services tab through the camera permission and the telemedicine
 * screen into the scanner, and hands the scanner a rendered QR code. next and tap then move from
 * one started screen to the following one. Each test first offers a registration on backend.lzd,
 * then scans, and checks the registration flags, what was stored locally and what the backend
 * received.
 */
package logbooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.core.Res;
import app.core.ServiceLocator;

import backend.LzdEndpoints;
import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.QRActivity;
import com.elbetec.praxis_app.lzd.QRAddPatientActivity;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.telemed.activities.TeleMedOVSActivity;
import com.elbetec.praxis_app.telemed.activities.TeleMedQRCodeActivity;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.Predicate;

import qr.QRScanTest;
import qrreader.QRCodeReaderView;
import translation.TranslationLoader;

/**
 * Registration by QR code with the logbook-registration (LZD) server: the telemedicine
 * registration and the QR-registered logbook. The app's LZD
 * calls allow TLS only: the app reaches the stand-in at the backend's TLS listener.
 */
@RunWith(RobolectricTestRunner.class)
public class QrRegistrationTest {

    /**
     * Set by signIn and stopped in tearDown after every test; the null check covers a test that
     * fails before signing in.
     */
    private PracticeBackend backend;

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    /** Signed in; the backend setting and the LZD server address name the stand-in's TLS listener. */
    private void signIn(String kidsRelation) throws Exception {
        backend = Lb.signIn(kidsRelation);
        String tls = backend.httpsBaseUrl();
        // Both settings must name the same TLS base URL: with a base B, the networking service
        // uses B and the LZD calls go to B + "/lzd/".
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(tls);
        TranslationLoader.getInstance().put("de", "lzd_server_api_url", tls + "/lzd/");
    }

    /**
     * The services tab's telemedicine row asks for the camera (code 1244, granted) and the tab opens
     * the telemedicine screen, whose scan button opens the scanner, whose camera is shown the code.
     */
    private static TeleMedQRCodeActivity scan(String code) throws Exception {
        // A bare FragmentActivity hosts ServicesFragment, so the tab runs without the app's main
        // screen.
        FragmentActivity tab = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ServicesFragment()).commitNow();
        // The condition requires the services list to hold at least one row before tap is used;
        // tap on an empty list would end in its "no such row" error.
        Lb.await("services", () -> Lb.first(tab.getWindow().getDecorView(), ListView.class).getAdapter().getCount() > 0);
        tap(tab, li -> "telemed_service_name".equals(li.name));
        // The permission request shows up as a started ACTION_REQUEST_PERMISSIONS activity. The
        // grant is delivered by hand with the same request code and permissions, and only then is
        // the telemedicine screen started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tab).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent opened = next(tab);
        assertEquals(TeleMedActivity.class.getName(), opened.getComponent().getClassName());
        // Each screen is built from the intent the previous one started, so it sees exactly the
        // extras the app put there.
        TeleMedActivity telemed = Robolectric.buildActivity(TeleMedActivity.class, opened).setup().get();
        Lb.click(telemed.getWindow().getDecorView(), Res.getString("telemed_qr_scan_button"));
        TeleMedQRCodeActivity scanner = Robolectric.buildActivity(TeleMedQRCodeActivity.class,
                shadowOf(telemed).getNextStartedActivity()).setup().get();
        // The scanner's reader view is given one frame built from the encoded matrix in place of a
        // camera image. With width and height 0, QRCodeWriter returns its smallest matrix for the
        // code.
        assertTrue(Lb.first(scanner.getWindow().getDecorView(), QRCodeReaderView.class)
                .onPreviewFrame(QRScanTest.frame(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0))));
        return scanner;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue, so a second call would
     * give the following intent or null. The lambda therefore stores the intent that made the
     * condition true in a one-element array and returns exactly that one.
     */
    private static Intent next(Activity screen) {
        Intent[] started = new Intent[1];
        Lb.await("next screen", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps the first row of the screen's list that matches (the screens check the row's view). */
    private static void tap(Activity screen, Predicate<ListInfo> which) {
        ListView list = Lb.first(screen.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows whose list item is null are skipped; only the first matching row is clicked.
            if (adapter.getListItem(i) != null && which.test(adapter.getListItem(i))) {
                // The row's view is built with getView and passed with the click; position and id
                // are both i.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void telemedCodeIsRegisteredShownStoredAndSyncedHourlyWhileAnotherCodeIsRefused() throws Exception {
        signIn("mother");
        // A plain URL is not a telemedicine code, so the scanner shows the parse-error dialog; no
        // offer is needed on the backend for this case.
        scan("https://example.org/not-a-telemed-code");
        assertEquals(Res.getString("telemed_error_qr_parse"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The offer must exist before the scan: scanning the JSON code with version "1" and token
        // tok-ovs registers that token, which sets reg.registered.
        LzdEndpoints.Registration reg = backend.lzd.offer("tok-ovs", "pw-ovs", "ovs", "Videosprechstunde", "01.01.2025", "31.12.2026");
        TeleMedQRCodeActivity scanner = scan("{\"version\":\"1\",\"token\":\"tok-ovs\"}");
        // reg.registered is asserted only after the scanner has started its next screen.
        Intent shown = next(scanner);
        assertTrue(reg.registered);
        TeleMedOVSActivity ovs = Robolectric.buildActivity(TeleMedOVSActivity.class, shown).setup().get();
        assertTrue(Lb.texts(ovs.getWindow().getDecorView()).contains(Res.getString("ovs_service_desc")));
        Lb.click(ovs.getWindow().getDecorView(), Res.getString("next"));
        // Pressing next finishes the OVS screen with result code 1 and leaves the stored record
        // unconfirmed; confirmation comes only from the hourly sync below.
        assertEquals(1, shadowOf(ovs).getResultCode());
        OVSObject stored = TeleMedOVSService.loadOVSLogbook();
        assertEquals("tok-ovs", stored.getToken());
        assertFalse(stored.isConfirmed());

        // the hourly sync: confirmed, the quarter the practice bills fetched and its accounting posted
        reg.quarters.put(new JSONObject().put("year", 2025).put("quarter", 2));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm hourly = null;
        // The hourly alarm is the one whose PendingIntent targets TeleMedReceiver. Alarms without
        // an operation or component are skipped, and if several match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(TeleMedReceiver.class.getName())) hourly = a;
        }
        assertEquals(AlarmManager.INTERVAL_HOUR, hourly.interval);
        // Firing the alarm runs the receiver's sync. The checks after it allow for the
        // confirmation, the quarter fetch and the accounting post finishing later.
        shadowOf(alarms).fireAlarm(hourly);
        Lb.await("accounting posted", () -> backend.lzd.accountings.size() == 1);
        assertTrue(reg.confirmed);
        assertEquals("2025", backend.lzd.accountings.get(0).get("accounting[year]"));
        assertEquals("tok-ovs", backend.lzd.accountings.get(0).get("patient[token]"));
        Lb.await("stored as confirmed", () -> {
            OVSObject kept = TeleMedOVSService.loadOVSLogbook(); // none while the file is rewritten
            return kept != null && kept.isConfirmed();
        });
    }

    @Test
    public void aCodeWhoseVersionIsNoNumberIsRefusedAsUnreadable() throws Exception {
        signIn("mother");
        // "v1" is not a number, so this code is refused with the same parse error as a code that
        // is not JSON; no offer exists for the token here.
        scan("{\"version\":\"v1\",\"token\":\"tok-ovs\"}");
        assertEquals(Res.getString("telemed_error_qr_parse"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void logbookCodeCreatesTheKidsLogbookConfirmedWithItsBestValueAndItsEntriesAreSent() throws Exception {
        signIn("Elternteil"); // a parent: the new logbook is for the kid she picks
        // An asthma registration with a best value of 430 stored at the backend. After the scan it
        // must arrive as a local best_value event with ivalue 430.
        LzdEndpoints.Registration reg = backend.lzd.offer("tok-lb", "pw-lb", "asthma", "Asthma (PädExpert)", "01.01.2025", "31.12.2026");
        backend.lzd.putEntry("tok-lb", "best_value", "430", "2025-03-01T08:00:00+0100");

        // The screen started after this scan is QRActivity, whose rows offer a new logbook or link
        // an existing one.
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, next(scan("{\"version\":\"1\",\"token\":\"tok-lb\"}"))).setup().get();
        tap(qr, li -> Res.getString("lzd_logbook_add_new").equals(li.name));
        QRAddPatientActivity patients = Robolectric.buildActivity(QRAddPatientActivity.class, next(qr)).setup().get();
        // The patient row is chosen by a first name starting with "Max", one of the signed-in
        // account's kids.
        tap(patients, li -> li.name != null && li.name.startsWith("Max"));
        Lb.click(patients.getWindow().getDecorView(), Res.getString("next"));

        // Exactly one LZD logbook exists afterwards: for Max, of the registration's type asthma.
        List<Logbook> logbooks = Logbook.loadLZDLogbooks();
        assertEquals(1, logbooks.size());
        Logbook lb = logbooks.get(0);
        assertEquals("Max", lb.getPatient().firstName);
        assertEquals("asthma", lb.type);
        Lb.await("confirmed", () -> reg.confirmed);
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        // The best value is matched by logbook uid, typ and the integer 430, so it must be stored
        // in the integer column.
        Lb.await("best value fetched", () -> events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid),
                EventDao.Properties.Typ.eq("best_value"), EventDao.Properties.Ivalue.eq(430L)).list().size() == 1);
        assertTrue(Logbook.loadLZDLogbook(lb.uid).confirmed);

        LZD_LogbookActivity screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        // An entry of 320 at the first time slot is added through the logbook screen; it must
        // reach the registration and get an lzdid locally.
        AsthmaLogbookTest.addEntry(screen, "03.03.2025", "lzd_asthma_time_0", "320");
        Lb.await("entry sent", () -> {
            // The read of reg.entries is synchronized on backend.lzd, so it does not overlap the
            // backend's own updates to the map.
            synchronized (backend.lzd) {
                return reg.entries.values().stream().anyMatch(e -> "320".equals(e.optString("value")));
            }
        });
        Lb.await("entry marked sent", () -> {
            List<Event> sent = events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid),
                    EventDao.Properties.Typ.eq("asthma")).list();
            // Exactly one asthma event must exist, since the best value has its own typ. A
            // non-empty lzdid marks it as sent.
            return sent.size() == 1 && !sent.get(0).lzdid.isEmpty();
        });
    }

    /** Linking sends the logbook's entries, also when the practice's best value is newer than they are. */
    @Test
    public void linkingAnAsthmaLogbookSendsItsEntriesPastTheNewerBestValue() throws Exception {
        signIn("mother");
        // The logbook is created and saved with the account's first patient before any
        // registration exists, so its 320 entry is still unsent when it is linked.
        Logbook lb = AsthmaLogbookTest.newLogbook("asthma");
        lb.setPatient(ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.patients.get(0));
        lb.saveLZD();
        LZD_LogbookActivity screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        AsthmaLogbookTest.addEntry(screen, "03.03.2025", "lzd_asthma_time_0", "320");
        LzdEndpoints.Registration reg = backend.lzd.offer("tok-link", "pw-link", "asthma", "Asthma (PädExpert)", "01.01.2025", "31.12.2026");
        // The best value is dated 2025-06-01, later than the 03.03.2025 entry; linking must still
        // send that entry.
        backend.lzd.putEntry("tok-link", "best_value", "430", "2025-06-01T08:00:00+0200");

        QRActivity qr = Robolectric.buildActivity(QRActivity.class, next(scan("{\"version\":\"1\",\"token\":\"tok-link\"}"))).setup().get();
        // Rows of type logbook_type list the existing logbooks; matching by name picks the one
        // created above.
        tap(qr, li -> "logbook_type".equals(li.type) && lb.name.equals(li.name));
        Lb.click(qr.getWindow().getDecorView(), Res.getString("next"));
        // Linking stores the scanned token on the logbook.
        assertEquals("tok-link", Logbook.loadLZDLogbook(lb.uid).lzd_token);
        Lb.await("entry sent", () -> {
            synchronized (backend.lzd) {
                return reg.entries.values().stream().anyMatch(e -> "320".equals(e.optString("value")));
            }
        });
    }
}
