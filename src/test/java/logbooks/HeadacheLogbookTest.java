package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The headache logbook (issue 16, job 3): an entry with intensity, time of day and duration, then edited. */
@RunWith(RobolectricTestRunner.class)
public class HeadacheLogbookTest {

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
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(form.getAllErrors().toString(), add.isFinishing());
        return add;
    }

    @Test
    public void anEntryIsSavedWithIntensityDaytimeAndDurationAndCanBeEdited() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("headache");
        LZD_LogbookActivity logbook = Robolectric.buildActivity(LZD_LogbookActivity.class,
                new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        Lb.click(logbook.getWindow().getDecorView(), "\ue148");
        save(shadowOf(logbook).getNextStartedActivity(), "6", AddEventActivity.timeSource.get(1));

        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        List<Event> events = dao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(1, events.size());
        Event e = events.get(0);
        assertEquals("headache", e.typ);
        assertEquals(Long.valueOf(6), e.ivalue);
        assertTrue(e.comment, e.comment.contains(AddEventActivity.timeSource.get(1)));
        assertEquals(1.0, e.rvalue, 0);

        save(new Intent().putExtra("logbook_id", lb.uid).putExtra("event_id", e.uid), "3", AddEventActivity.timeSource.get(2));
        events = dao.queryBuilder().where(EventDao.Properties.Logbook_id.eq(lb.uid)).list();
        assertEquals(1, events.size());
        assertEquals(Long.valueOf(3), events.get(0).ivalue);
        assertTrue(events.get(0).comment.contains(AddEventActivity.timeSource.get(2)));
    }
}
