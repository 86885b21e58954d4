/*
 * Checks that a new "aie" logbook first sends the user to the screening form and stays open only
 * after screening is saved. A fully answered Tb entry must then be stored as complete, and an Mb
 * entry with few answers as incomplete; the list marks each one. form2, also used by the eczema
 * test, finds a screen's form by its type.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.aie.EventListInfo;
import com.elbetec.praxis_app.lzd.aie.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.aie.activities.InitFormActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.forms.Form2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The fever/infection logbook: the screening form first, then entries, complete or not. */
@RunWith(RobolectricTestRunner.class)
public class FeverLogbookTest {

    /**
     * Returns the first field declared on the screen's own class whose type is exactly Form2;
     * fields of a subclass type or from a superclass are skipped, and an AssertionError names the
     * screen when none is found.
     */
    static Form2 form2(Activity screen) throws Exception {
        for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
            if (f.getType() != Form2.class) continue;
            f.setAccessible(true);
            return (Form2) f.get(screen);
        }
        throw new AssertionError("no form on " + screen);
    }

    /**
     * A fresh screen is built each time, so it loads the current events from the database.
     */
    private static LZD_LogbookActivity open(Logbook lb) {
        LZD_LogbookActivity a = Robolectric.buildActivity(LZD_LogbookActivity.class, new Intent().putExtra("logbook_id", lb.uid)).setup().get();
        Lb.settle();
        return a;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Lb.settle();
        return a;
    }

    @Test
    public void screeningComesFirstThenEntriesListAsCompleteOrIncomplete() throws Exception {
        Logbook lb = AsthmaLogbookTest.newLogbook("aie");
        LZD_LogbookActivity first = open(lb);
        // With no screening stored yet, the first opening must finish at once and start
        // InitFormActivity.
        assertTrue(first.isFinishing());
        InitFormActivity init = start(InitFormActivity.class, shadowOf(first).getNextStartedActivity());
        Form2 screening = form2(init);
        // The infections question gets "2" and the other named questions "n".
        for (String k : new String[]{"scr_infections", "scr_antibiotics", "scr_hospital", "scr_daycare"}) {
            screening.setFieldValue(k, k.equals("scr_infections") ? "2" : "n");
        }
        // Any field still empty gets "n", so the save below passes whatever other questions the
        // form holds.
        for (Object o : screening.getAllFields()) {
            de.elbetec.libs.forms.FormField f = (de.elbetec.libs.forms.FormField) o;
            if (f.value == null || f.value.isEmpty()) screening.setFieldValue(f.name, "n");
        }
        Lb.click(init.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(init.isFinishing());

        LZD_LogbookActivity logbook = start(LZD_LogbookActivity.class, shadowOf(init).getNextStartedActivity());
        assertFalse(logbook.isFinishing());
        // "+ Tb" asks for confirmation first; after the positive button, idle lets the add screen
        // start.
        Lb.click(logbook.getWindow().getDecorView(), "+ Tb");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lb.idle();
        AddEventActivity tb = start(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity());
        Form2 fever = form2(tb);
        assertTrue(Lb.texts(tb.getWindow().getDecorView()).contains(Res.getString("lzd_answer_cough")));
        // The form takes the date in DateHelper's timestamp format, parsed here from dd.MM.yyyy.
        fever.setFieldValue("ftg_date", DateHelper.formatAsTS(DateHelper.parse("03.03.2025", "dd.MM.yyyy")));
        fever.setFieldValue("ftg_temperature", "2");
        fever.setFieldValue("ftg_medication", "y");
        fever.setFieldValue("ftg_doctor", "n");
        Lb.click(tb.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(tb.isFinishing());

        logbook = open(lb);
        Lb.click(logbook.getWindow().getDecorView(), "+ Mb");
        AddEventActivity mb = start(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity());
        Calendar end = Calendar.getInstance();
        // Calendar months start at zero, so MARCH with day 31 is 31 March 2025, 12:00.
        end.set(2025, Calendar.MARCH, 31, 12, 0, 0);
        form2(mb).setFieldValue("ftg_date", DateHelper.formatAsTS(end.getTime()));
        form2(mb).setFieldValue("mb_days_ill", "1");
        Lb.click(mb.getWindow().getDecorView(), Res.getString("save"));
        assertFalse(mb.isFinishing());
        assertEquals(Res.getString("lcv_form_incomplete"),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(lb.uid)).orderAsc(EventDao.Properties.Start).list();
        List<String> kinds = new ArrayList<>();
        for (Event e : events) kinds.add(e.typ + ":" + e.value);
        // containsAll makes the check ignore order and any other events; value holds the form
        // name.
        assertTrue(kinds.toString(), kinds.containsAll(List.of("first_form:Screening", "complete:FieberTb", "incomplete:Mb")));

        logbook = open(lb);
        ListAdapter adapter = (ListAdapter) Lb.first(logbook.getWindow().getDecorView(), ListView.class).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getListItem(i) instanceof EventListInfo) {
                EventListInfo info = (EventListInfo) adapter.getListItem(i);
                // Each entry row is recorded as form name and completeness, for example
                // "Mb:false".
                shown.add(info.formName + ":" + info.isComplete);
            }
        }
        assertTrue(shown.toString(), shown.containsAll(List.of("FieberTb:true", "Mb:false")));
    }
}
