/*
 * Tests the sleep logbook. addPhase opens the add screen from the logbook, picks a phase by its
 * label, sets begin and end through the form it reads by reflection, and saves. Two phases of
 * today are saved and a third that overlaps the first is refused. The test then checks the event
 * table, today's row in the day list and the bars graph. The graph is drawn onto a Canvas subclass
 * that records bar colours, bar tops and label positions.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.schlaf.DayListInfo;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.lzd.schlaf.ui.BarsGraphView;

import de.elbetec.libs.layout.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The sleep logbook: phases of a day, an overlapping one refused, the day list and the bars graph. */
@RunWith(RobolectricTestRunner.class)
public class SleepLogbookTest {

    private static AddEventActivity addPhase(LZD_LogbookActivity logbook, String phaseName, String from, String to) throws Exception {
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity()).setup().get();
        Lb.settle();
        // The form is read from the private field "form" by reflection, so renaming that field
        // breaks this helper.
        Field f = AddEventActivity.class.getDeclaredField("form");
        f.setAccessible(true);
        Form form = (Form) f.get(add);
        Lb.click(add.getWindow().getDecorView(), phaseName);
        // Begin and end are strings of the form "dd.MM.yyyy HH:mm", made by joining the date
        // prefix d with a time.
        form.setValue("phase_beginn", from);
        form.setValue("phase_end", to);
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        return add;
    }

    @Test
    public void phasesOfADayAreSavedAnOverlapIsRefusedAndListAndGraphShowThem() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("schlaf");
        // The trailing space in the pattern separates the date from the time joined to d.
        String d = new java.text.SimpleDateFormat("dd.MM.yyyy ").format(new java.util.Date());
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();

        assertTrue(addPhase(logbook, Res.getString("lzd_phase_1"), d + "01:00", d + "06:00").isFinishing());
        assertTrue(addPhase(logbook, Res.getString("lzd_phase_3"), d + "17:00", d + "17:30").isFinishing());
        // 05:00 to 07:00 overlaps the saved 01:00 to 06:00 phase, so saving is refused and the
        // screen stays open.
        AddEventActivity overlap = addPhase(logbook, Res.getString("lzd_phase_2"), d + "05:00", d + "07:00");
        assertFalse(overlap.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Zu dieser Zeit gibt es schon einen Eintrag.", shadowOf(dialog).getMessage().toString());

        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(lb.uid)).orderAsc(EventDao.Properties.Start).list();
        // Only the two accepted phases are stored; ordered by start, their typ carries the phase
        // number: schlaf_1, then schlaf_3.
        assertEquals(2, events.size());
        assertEquals("schlaf_1", events.get(0).typ);
        assertEquals("schlaf_3", events.get(1).typ);

        screen.pause().resume();
        Lb.settle();
        ListAdapter adapter = (ListAdapter) Lb.first(logbook.getWindow().getDecorView(), ListView.class).getAdapter();
        DayListInfo day = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Today's row is matched by its date as yyyyMMdd.
            if (adapter.getListItem(i) instanceof DayListInfo && new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()).equals(((DayListInfo) adapter.getListItem(i)).date)) {
                day = (DayListInfo) adapter.getListItem(i);
            }
        }
        // 05:00 h matches the 01:00 to 06:00 phase and 00:30 h the 17:00 to 17:30 one. 00:00 h
        // stands where the refused phase would have counted, and the two "0-mal" counts are zero.
        assertEquals(List.of("0-mal", "05:00 h", "00:00 h", "00:30 h", "0-mal"), day.values);
        Lb.click(logbook.getWindow().getDecorView(), "\ue815");
        Lb.settle();
        BarsGraphView graph = Lb.first(logbook.getWindow().getDecorView(), BarsGraphView.class);
        // The graph holds only the two saved events.
        assertEquals(2, graph.events.size());
        // each entry's phase (its typ) gives the colour of its bar
        List<Integer> bars = new java.util.ArrayList<>();
        List<Float> tops = new java.util.ArrayList<>();
        java.util.Map<String, Float> labels = new java.util.HashMap<>();
        // The canvas records only rectangles painted in one of PhaseControl.colors, which are the
        // bars, and every text with its y position; nothing is painted.
        graph.draw(new Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (PhaseControl.colors.contains(paint.getColor())) { bars.add(paint.getColor()); tops.add(top); }
            }
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.put(text, y);
            }
        });
        // The bars come in start order, in colours 1 and 3, the two phases that were saved.
        assertEquals(List.of(PhaseControl.colors.get(1), PhaseControl.colors.get(3)), bars);
        // the y-axis label "06:00" is drawn (4 dp below) at the line where the 01:00-06:00 bar ends
        assertEquals(tops.get(0) + DensityUtils.dpToPxInt(4), labels.get("06:00"), 0.01f);
    }
}
