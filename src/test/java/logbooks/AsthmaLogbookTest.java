package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.asthma.EventListInfo;
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** The asthma logbook (issue 16, job 2): peak-flow entries through the add screen, listed in the logbook. */
@RunWith(RobolectricTestRunner.class)
public class AsthmaLogbookTest {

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

    static Form form(Activity screen) throws Exception {
        Field f = screen.getClass().getDeclaredField("frm");
        f.setAccessible(true);
        return (Form) f.get(screen);
    }

    private static void addEntry(LZD_LogbookActivity logbook, String date, String time, String value) throws Exception {
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        Intent intent = shadowOf(logbook).getNextStartedActivity();
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        Lb.settle();
        Form form = form(add);
        form.setValue("date", date);
        form.setValue("time", time);
        form.setValue("value", value);
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(form.getAllErrors().toString(), add.isFinishing());
    }

    @Test
    public void peakFlowEntriesOfTwoDaysAndSlotsAreSavedAndListed() throws Exception {
        Logbook lb = newLogbook("asthma");
        Intent open = new Intent().putExtra("logbook_id", lb.uid);
        ActivityController<LZD_LogbookActivity> screen = Robolectric.buildActivity(LZD_LogbookActivity.class, open).setup();
        LZD_LogbookActivity logbook = screen.get();
        Lb.settle();

        addEntry(logbook, "03.03.2025", "lzd_asthma_time_0", "320");
        addEntry(logbook, "03.03.2025", "lzd_asthma_time_1", "350");
        addEntry(logbook, "04.03.2025", "lzd_asthma_time_0", "300");

        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(com.elbetec.praxis_app.core.database.EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(3, events.size());
        assertEquals("asthma", events.get(0).typ);
        assertEquals(Long.valueOf(320), events.get(0).ivalue);

        screen.pause().resume();
        Lb.settle();
        ListAdapter adapter = (ListAdapter) Lb.first(logbook.getWindow().getDecorView(), ListView.class).getAdapter();
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof EventListInfo) shown.add(((EventListInfo) adapter.getListItem(i)).name);
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("320", "350", "300")));
    }
}
