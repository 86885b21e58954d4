/*
 * Exercises the headache logbook through save, which fills one entry for 5 March 2025 with a
 * chosen intensity and daytime. The first test saves an entry, sees a second entry on the same day
 * refused, edits the entry through a list tap, checks the week's bar graph and deletes the entry
 * by long press. The second test checks that the daytime is stored as its index and remembered as
 * the default. entryRow finds the first entry row among the list's rows.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.Res;
import app.storage.PreferenceStore;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.lzd.headache.EventListInfo;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.headache.ui.BarGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** The headache logbook: an entry with intensity, time of day and duration, listed, drawn, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class HeadacheLogbookTest {

    /**
     * Fills the private field "form" with a fixed date, the one daytime given, the first pain
     * type, the given intensity and the second duration. It checks the pain type text is shown,
     * clicks save, and returns the screen so callers can see whether it finished.
     */
    private static AddEventActivity save(Intent intent, String intensity, String daytime) throws Exception {
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        Lb.settle();
        Field f = AddEventActivity.class.getDeclaredField("form");
        f.setAccessible(true);
        Form form = (Form) f.get(add);
        form.setValue("date", "05.03.2025");
        ((ListField) form.getField("daytime")).setValues(new java.util.HashSet<>(java.util.Collections.singleton(daytime)));
        form.setValue("pain_type", AddEventActivity.painSource.get(0));
        form.setValue("intensity", intensity);
        form.setValue("duration", AddEventActivity.durationSource.get(1));
        // the pain types show their texts
        assertTrue(Lb.texts(add.getWindow().getDecorView()).contains(AddEventActivity.painSource.get(0)));
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        return add;
    }

    @Test
    public void anEntryIsSavedWithIntensityDaytimeAndDurationListedDrawnEditedAndDeleted() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("headache");
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        // The first save uses intensity 6 and the second daytime; a finished screen means the save
        // succeeded.
        assertTrue(save(shadowOf(logbook).getNextStartedActivity(), "6", AddEventActivity.timeSource.get(1)).isFinishing());
        // a second entry on that day is refused with its message
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        assertFalse(save(shadowOf(logbook).getNextStartedActivity(), "5", AddEventActivity.timeSource.get(0)).isFinishing());
        assertEquals(Res.getString("lzd_headache_already_exists"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        List<Event> events = dao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(1, events.size());
        Event e = events.get(0);
        assertEquals("headache", e.typ);
        assertEquals(Long.valueOf(6), e.ivalue);
        assertTrue(e.comment, e.comment.contains(AddEventActivity.timeSource.get(1)));
        // With the second duration chosen, rvalue must be exactly 1.0.
        assertEquals(1.0, e.rvalue, 0);

        // the list shows the entry; a tap opens it for editing
        screen.pause().resume();
        Lb.settle();
        View root = logbook.getWindow().getDecorView();
        ListView list = Lb.first(root, ListView.class);
        // entryRow skips rows that are not entries, such as headers.
        int row = entryRow(list);
        assertEquals(6, ((EventListInfo) ((ListAdapter) list.getAdapter()).getListItem(row)).intensity);
        // A tap opens the same entry, and the save replaces it, so the count stays at 1 and the
        // new intensity is 3.
        list.performItemClick(null, row, row);
        assertTrue(save(shadowOf(logbook).getNextStartedActivity(), "3", AddEventActivity.timeSource.get(2)).isFinishing());
        events = dao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(1, events.size());
        assertEquals(Long.valueOf(3), events.get(0).ivalue);
        assertTrue(events.get(0).comment.contains(AddEventActivity.timeSource.get(2)));

        // the week's bar graph draws it
        screen.pause().resume();
        Lb.settle();
        // The graph shows the week of 5 March and must draw only the edited entry.
        Map<?, ?> drawn = Lb.graphWeek(root, "\ue815", BarGraphView.class, LocalDate.of(2025, 3, 5));
        assertEquals(Long.valueOf(3), ((Event) drawn.values().iterator().next()).ivalue);
        assertEquals(1, drawn.size());

        // a long press deletes it (kept marked as deleted for the sync)
        Lb.click(root, "\ue80d");
        row = entryRow(list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background, so the test waits until the list has no entry row.
        Lb.await("deleted", () -> entryRow(list) < 0);
        // The event can still be loaded by its uid; it is only marked isLocalDeleted.
        assertTrue(dao.load(e.uid).isLocalDeleted);
    }

    @Test
    public void theChosenDaytimeIsStoredAsItsIndexAndRemembered() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("headache");
        LZD_LogbookActivity logbook = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        assertTrue(save(shadowOf(logbook).getNextStartedActivity(), "4", AddEventActivity.timeSource.get(2)).isFinishing());
        Event e = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(lb.uid)).unique();
        // The value stores the index "2" of the chosen daytime, not its text.
        assertEquals("2", e.value);
        // The chosen daytime's text is kept as the default under "st_default_daytime".
        assertEquals(AddEventActivity.timeSource.get(2), PreferenceStore.getDefaultPreferences().getString("st_default_daytime", null));
    }

    /**
     * Returns -1 when no row holds an EventListInfo.
     */
    private static int entryRow(ListView list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getListItem(i) instanceof EventListInfo) return i;
        return -1;
    }
}
