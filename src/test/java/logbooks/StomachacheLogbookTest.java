/*
 * Drives the stomach-ache logbook screen end to end under Robolectric. Three entries are made
 * through the add screen, and the database is queried for what was stored. The screen's list and
 * its bar graph are then read back. The add screen is built from the intent the logbook screen
 * started, so each round needs the logbook's add click first. The third entry falls on the same
 * day as the first and must be refused with an alert.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.lzd.stomachache.EventListInfo;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.stomachache.ui.BarGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The stomach-ache logbook: entries with intensity and medication, listed and drawn. */
@RunWith(RobolectricTestRunner.class)
public class StomachacheLogbookTest {

    @Test
    public void entriesKeepIntensityAndMedicationAndAreListedAndDrawn() throws Exception {
        // The logbook comes from the asthma test's helper. Its uid opens the screen and is also
        // what the query below filters on.
        Logbook lb = AsthmaLogbookTest.newLogbook("stomachache");
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();
        // the third is a second entry on a day: refused with its message
        String[][] entries = {{"06.03.2025", "4", "true"}, {"07.03.2025", "2", "false"}, {"06.03.2025", "1", "false"}};
        // Each round opens a fresh add screen from the intent the logbook screen just started.
        // getNextStartedActivity takes that intent off the queue, so it is read right after the
        // click.
        for (String[] entry : entries) {
            Lb.click(logbook.getWindow().getDecorView(), "\ue148");
            AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class,
                    shadowOf(logbook).getNextStartedActivity()).setup().get();
            Lb.settle();
            Form form = AsthmaLogbookTest.form(add);
            form.setValue("date", entry[0]);
            ((ListField) form.getField("daytime")).setValues(new java.util.HashSet<>(java.util.Collections.singleton(AddEventActivity.timeSource.get(0))));
            form.setValue("intensity", entry[1]);
            // Medication is given as the text true or false; the query below shows it kept as
            // rvalue 1.0 or 0.0.
            form.setValue("medication", entry[2]);
            Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
            // Only the first two saves must close the screen, and the form's errors go into the
            // failure message. The third, on the first entry's day, stays open and leaves its
            // refusal in the latest alert dialog, which is checked after the loop.
            if (entry != entries[2]) assertTrue(form.getAllErrors().toString(), add.isFinishing());
        }
        assertEquals(Res.getString("error_already_exists"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The query is ordered by start, so the entry with intensity 4 comes first. The refused
        // third entry must be absent, leaving exactly two rows.
        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(lb.uid)).orderAsc(EventDao.Properties.Start).list();
        assertEquals(2, events.size());
        assertEquals(Long.valueOf(4), events.get(0).ivalue);
        assertEquals(1.0, events.get(0).rvalue, 0);
        assertEquals(Long.valueOf(2), events.get(1).ivalue);
        assertEquals(0.0, events.get(1).rvalue, 0);

        // Pausing and resuming the logbook screen makes it show the saved events before its list
        // is read.
        screen.pause().resume();
        Lb.settle();
        View root = logbook.getWindow().getDecorView();
        ListAdapter adapter = (ListAdapter) Lb.first(root, ListView.class).getAdapter();
        List<Integer> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only EventListInfo items are counted; other item kinds in the adapter are skipped.
            // The expected order 2, 4 puts the later day first, the reverse of the query above.
            if (adapter.getListItem(i) instanceof EventListInfo) listed.add(((EventListInfo) adapter.getListItem(i)).intensity);
        }
        assertEquals(Arrays.asList(2, 4), listed);

        // The values of the returned map are read as events, given the first entry's day. Their
        // order yields 4 then 2, which is day order, unlike the list above.
        Map<?, ?> drawn = Lb.graphWeek(root, "\ue815", BarGraphView.class, LocalDate.of(2025, 3, 6));
        List<Long> bars = new ArrayList<>();
        for (Object e : drawn.values()) bars.add(((Event) e).ivalue);
        assertEquals(Arrays.asList(4L, 2L), bars);
    }
}
