/*
 * Drives the asthma logbook from start to end in Robolectric. It signs in through Lb, creates a
 * logbook, stores a best value directly, and adds three peak-flow entries through the add screen.
 * It then checks the database, the list order, the best-value button and screen, the week graph
 * and the CSV export. newLogbook is reused by the other logbook tests, and the backend started
 * here is stopped after each test.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.lzd.asthma.activities.BestValueActivity;
import com.elbetec.praxis_app.lzd.asthma.ui.AsthmaPFButton;
import com.elbetec.praxis_app.lzd.asthma.ui.GraphView;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.asthma.EventListInfo;
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.List;

/** The asthma logbook: peak-flow entries through the add screen, listed, drawn and exported; the best value. */
@RunWith(RobolectricTestRunner.class)
public class AsthmaLogbookTest {

    /**
     * Saves a logbook with patient id "1" and empty JSON metadata. Its name is read from the
     * string resource "lzd_type_" plus the type, so each type used needs that resource.
     */
    static Logbook newLogbook(String type) {
        Logbook l = new Logbook();
        l.uid = Logbook.generateUniqueId();
        l.type = type;
        l.patient_id = "1";
        l.name = Res.getString("lzd_type_" + type);
        l.metadata = "{}";
        l.saveLZD();
        return l;
    }

    /**
     * Reads the screen's private field "frm" by reflection; getDeclaredField looks only at the
     * screen's own class, so a field from a superclass would throw NoSuchFieldException.
     */
    static Form form(Activity screen) throws Exception {
        Field f = screen.getClass().getDeclaredField("frm");
        f.setAccessible(true);
        return (Form) f.get(screen);
    }

    /**
     * The glyph click must start AddEventActivity, which is built from the recorded intent. The
     * helper then fills date, time and value and saves; if the screen does not finish, the
     * assertion message lists the form errors.
     */
    static void addEntry(LZD_LogbookActivity logbook, String date, String time, String value) throws Exception {
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        Intent intent = shadowOf(logbook).getNextStartedActivity();
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        // Pending work is let finish before the form is read and filled.
        Lb.settle();
        Form form = form(add);
        form.setValue("date", date);
        form.setValue("time", time);
        form.setValue("value", value);
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(form.getAllErrors().toString(), add.isFinishing());
    }

    /**
     * The device's media store, which here takes no copy into Downloads (the host's own fake media
     * store hangs on this machine and needs module access Java 17 does not give).
     */
    public static class NoMediaStore extends android.content.ContentProvider {
        /**
         * Every operation does nothing and insert returns null, so an export's copy into the media
         * store has no effect.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // backend is still null if signIn threw before its result was assigned.
        if (backend != null) backend.stop();
    }

    private PracticeBackend backend;

    @Test
    public void peakFlowEntriesOfTwoDaysAndSlotsAreListedDrawnAndExportedWithTheBestValueShown() throws Exception {
        // Signing in first makes an account with patients available for the logbook below.
        backend = Lb.signIn();
        Logbook lb = newLogbook("asthma");
        // Links the first patient of the last known account, and the second save stores that link.
        lb.setPatient(ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.patients.get(0));
        lb.saveLZD();
        // a best value as the practice's LZD service gives it (an entry of type best_value)
        Event best = new Event();
        best.logbook_id = lb.uid;
        best.typ = "best_value";
        // 450 is the number the peak-flow button must show further down.
        best.ivalue = 450L;
        best.lzdid = "bv1";
        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        // The event is inserted before the screen opens, so the screen finds it when it first
        // loads.
        dao.insert(best);

        Intent open = new Intent().putExtra("logbook_id", lb.uid);
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class, open).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();

        // Dates are dd.MM.yyyy; the time values are the resource keys of the day slots.
        addEntry(logbook, "03.03.2025", "lzd_asthma_time_0", "320");
        addEntry(logbook, "03.03.2025", "lzd_asthma_time_1", "350");
        addEntry(logbook, "04.03.2025", "lzd_asthma_time_0", "300");

        // Only typ "asthma" is counted, which leaves out the best_value event; ascending start
        // puts 320 (first slot, 3 March) first.
        List<Event> events = dao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid),
                EventDao.Properties.Typ.eq("asthma")).orderAsc(EventDao.Properties.Start).list();
        assertEquals(3, events.size());
        assertEquals(Long.valueOf(320), events.get(0).ivalue);

        // Pausing and resuming makes the screen reload entries that other screens added.
        screen.pause().resume();
        Lb.settle();
        View root = logbook.getWindow().getDecorView();
        ListAdapter adapter = (ListAdapter) Lb.first(root, ListView.class).getAdapter();
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof EventListInfo) shown.add(((EventListInfo) adapter.getListItem(i)).name);
        }
        // The list shows the newest entry first: 300 (4 March), 350 (3 March, second slot), then
        // 320, the reverse of the database order.
        assertEquals(Arrays.asList("300", "350", "320"), shown);

        // the peak-flow button shows the best value and opens the best-value screen
        assertTrue(Lb.texts(root).contains(Res.formatString("lzd_asthma_bestwert_button_header", "450")));
        // The click must record a start of BestValueActivity, which is then built from that
        // intent.
        Lb.first(root, AsthmaPFButton.class).performClick();
        Intent bestValue = shadowOf(logbook).getNextStartedActivity();
        BestValueActivity bestScreen = Robolectric.buildActivity(BestValueActivity.class, bestValue).setup().get();
        Lb.settle();
        assertTrue(Lb.texts(bestScreen.getWindow().getDecorView()).contains(Res.getString("lzd_asthma_bestvalue_header")));

        // the week's graph draws the three values
        Map<?, ?> drawn = Lb.graphWeek(root, "\ue922", GraphView.class, LocalDate.of(2025, 3, 3));
        assertEquals(new HashSet<>(Arrays.asList(320L, 350L, 300L)), new HashSet<>(drawn.values()));

        // the export writes the entries as CSV and offers the file to share
        Robolectric.setupContentProvider(NoMediaStore.class, "media");
        Lb.click(root, "\uf090");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] chooser = new Intent[1];
        // The export runs in the background, so the test polls until a started activity appears.
        Lb.await("shared", () -> (chooser[0] = shadowOf(logbook).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual send intent, which carries the type and the file Uri.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        // The file is read from the app's external files directory under the Uri's last path
        // segment, so the export must write it there under that name.
        List<String> rows = Files.readAllLines(new File(logbook.getExternalFilesDir(null), name).toPath());
        // The header holds German column titles, quoted and separated by semicolons. Data rows use
        // yyyy.MM.dd dates and follow the order of date and slot.
        assertTrue(rows.get(0), rows.get(0).startsWith("\"Datum\";\"Tageszeit\";\"Peak-Flow-Wert\""));
        assertTrue(rows.get(1), rows.get(1).startsWith("\"2025.03.03\";") && rows.get(1).contains("\"320\""));
        assertTrue(rows.get(2), rows.get(2).startsWith("\"2025.03.03\";") && rows.get(2).contains("\"350\""));
        assertTrue(rows.get(3), rows.get(3).startsWith("\"2025.03.04\";") && rows.get(3).contains("\"300\""));
    }
}
