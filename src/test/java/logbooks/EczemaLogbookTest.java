/*
 * Follows the eczema logbook from its first opening. The info screen leads to the init
 * questionnaire, and saving it schedules two AlarmReceiver reminders and enables the receiver. A
 * fired reminder posts a notification that opens TabActivity on the services tab. POEM and CDLQI
 * entries are then saved with their scores, an NT entry shows no number, and the explain screen
 * opens. Each screen is built from the intent that the previous screen recorded.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.Res;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.ExplainActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.InfoActivity;
import com.elbetec.praxis_app.lzd.eczema.activities.InitFormActivity;
import com.elbetec.praxis_app.lzd.eczema.notification.AlarmReceiver;

import de.elbetec.libs.forms.Form2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The eczema logbook: the first run's info screen, init sets the reminders, questionnaire scores, the reminder opens the services tab, the explain screen. */
@RunWith(RobolectricTestRunner.class)
public class EczemaLogbookTest {

    /**
     * Checks that the intent names the expected class before building it, so a wrong navigation
     * fails here with a clear comparison instead of later with a cast error.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Lb.settle();
        return a;
    }

    /**
     * Opens the add screen through the button text and gives fields prefix1 to prefixN the same
     * answer. After saving it loads the single event whose value is the button text without its
     * first three characters, so "+ \nPOEM" looks up "POEM".
     */
    private static Event entry(LZD_LogbookActivity logbook, String button, String prefix, int questions, String answer) throws Exception {
        Lb.click(logbook.getWindow().getDecorView(), button);
        AddEventActivity add = start(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity());
        Form2 form = FeverLogbookTest.form2(add);
        for (int i = 1; i <= questions; i++) form.setFieldValue(prefix + i, answer);
        Lb.click(add.getWindow().getDecorView(), Res.getString("save"));
        assertTrue(add.isFinishing());
        return DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Value.eq(button.substring(3))).unique();
    }

    @Test
    public void initSetsRemindersEntriesGetScoresAndTheReminderOpensTheServicesTab() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A new eczema logbook has no entries yet, so the first opening must start the info
        // screen.
        Logbook lb = AsthmaLogbookTest.newLogbook("eczema");
        LZD_LogbookActivity first = start(LZD_LogbookActivity.class, new Intent(app, LZD_LogbookActivity.class).putExtra("logbook_id", lb.uid));
        // the first run shows the info screen, whose "next" leads on to the first questionnaire
        InfoActivity info = start(InfoActivity.class, shadowOf(first).getNextStartedActivity());
        assertTrue(Lb.texts(info.getWindow().getDecorView()).containsAll(List.of("WILLKOMMEN BEIM NEURODERMITISTAGEBUCH", Res.getString("ecz_info_what"))));
        Lb.click(info.getWindow().getDecorView(), Res.getString("next"));
        InitFormActivity init = start(InitFormActivity.class, shadowOf(info).getNextStartedActivity());
        Form2 form = FeverLogbookTest.form2(init);
        assertTrue(Lb.texts(init.getWindow().getDecorView()).contains(Res.getString("lzd_answer_since_under_1_year")));
        // The four init answers are "1", "n", "n" and "y"; the save below must pass with exactly
        // these.
        form.setFieldValue("init_1", "1");
        form.setFieldValue("init_2", "n");
        form.setFieldValue("init_3", "n");
        form.setFieldValue("init_4", "y");
        Lb.click(init.getWindow().getDecorView(), Res.getString("save"));
        Lb.settle();
        assertTrue(init.isFinishing());

        // Only alarms whose saved intent targets AlarmReceiver are kept, so alarms scheduled by
        // other parts of the app do not change the count.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<Intent> reminders = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && AlarmReceiver.class.getName().equals(i.getComponent().getClassName())) reminders.add(i);
        }
        assertEquals(2, reminders.size());
        // After init the receiver component must be enabled, not just left at its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));

        Intent fired = reminders.get(0);
        // The receiver is called directly with the first reminder's intent. The notification id
        // and title key come from that intent's extras, and the default -1 would find no
        // notification.
        new AlarmReceiver().onReceive(app, fired);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(fired.getIntExtra("notif_id", -1));
        assertEquals(Res.getString(fired.getStringExtra("message_id")), shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("services", open.getStringExtra("tab_to_open"));

        // The list screen is built from the intent that init recorded when it was saved.
        org.robolectric.android.controller.ActivityController<LZD_LogbookActivity> list = Robolectric.buildActivity(LZD_LogbookActivity.class, shadowOf(init).getNextStartedActivity()).setup();
        Lb.settle();
        LZD_LogbookActivity logbook = list.get();
        // Seven answers of "2" must be stored as ivalue 14 (7 × 2), with rvalue 5.0.
        Event poem = entry(logbook, "+ \nPOEM", "poem_", 7, "2");
        assertEquals(Long.valueOf(14), poem.ivalue);
        assertEquals(5.0, poem.rvalue, 1e-9);
        // Ten answers of "3" give ivalue 30 (10 × 3), and rvalue must be 300/33, about 9.09.
        Event lq = entry(logbook, "+ \nCDLQI", "cdlqi_", 10, "3");
        assertEquals(Long.valueOf(30), lq.ivalue);
        assertEquals(300.0 / 33.0, lq.rvalue, 1e-9);
        // NT has no score: its badge in the list shows no number
        Lb.click(logbook.getWindow().getDecorView(), "+ \nNT");
        AddEventActivity nt = start(AddEventActivity.class, shadowOf(logbook).getNextStartedActivity());
        FeverLogbookTest.form2(nt).setFieldValue("nt_1", "1");
        FeverLogbookTest.form2(nt).setFieldValue("nt_2", "y");
        Lb.click(nt.getWindow().getDecorView(), Res.getString("save"));
        // back on the list (Android pauses it for the form and resumes it after)
        list.pause().resume();
        android.widget.ListView events = Lb.first(logbook.getWindow().getDecorView(), android.widget.ListView.class);
        List<String> ntRow = null;
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            // Each row's view is rendered without a recycled view, and its texts are collected.
            List<String> row = Lb.texts(events.getAdapter().getView(i, null, events));
            if (row.contains(Res.getString("NT"))) ntRow = row;
        }
        // The first text is skipped; after it the row must hold only the NT name and an empty
        // badge text.
        assertEquals(List.of(Res.getString("NT"), ""), ntRow.subList(1, ntRow.size()));

        Lb.click(logbook.getWindow().getDecorView(), "\uE88F");
        ExplainActivity explain = start(ExplainActivity.class, shadowOf(logbook).getNextStartedActivity());
        // The explain screen must show the legend title in upper case.
        assertTrue(Lb.texts(explain.getWindow().getDecorView()).contains(Res.getString("ecz_legend_title").toUpperCase()));
    }
}
