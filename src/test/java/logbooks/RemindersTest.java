/*
 * Tests reminders through RemindersService and ReminderManager, with started activities read from
 * the host fragment's activity. addDentistReminder creates a dentist reminder through the add
 * screen and returns its list row. The tests then open that row, long-press it, reload the
 * reminders with a new ReminderManager, or count the alarms scheduled for InternalAlertListener.
 * tearDown removes the dentist reminder from the shared ReminderManager.instance and stops the
 * backend if a test signed in. A last test opens the child health check list and one check's page.
 */
package logbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import backend.PracticeBackend;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.childhealthcheck.ChildHealthCheckReminderActivity;
import com.elbetec.praxis_app.childhealthcheck.ChildHealthCheckService;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.whitefields.DateControl;
import com.elbetec.praxis_app.reminders.ReminderListInfo;
import com.elbetec.praxis_app.reminders.RemindersService;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.IconButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

/** Reminders in the services tab and the child health checks. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Host passed to the services' onItemClick and onItemLongClick; the activities they start are
     * read from its activity.
     */
    private final Fragment fragment = Lb.host();
    private PracticeBackend backend;

    @After
    public void tearDown() {
        // ReminderManager.instance is static, so the dentist reminder is removed by its type name
        // after every test. A new ReminderManager built in a later test would otherwise still find
        // it.
        ReminderManager.instance.removeReminder("reminder_dentist_name");
        if (backend != null) backend.stop();
    }

    /** The add screen for the dentist row saves a reminder due 6 months after the date (default today). */
    private ReminderListInfo addDentistReminder() {
        RemindersService service = new RemindersService();
        ListInfo typeRow = service.getListInfos().stream()
                .filter(li -> li.name.equals("reminder_dentist_name")).findFirst().get();
        // The type row is found by its name key; clicking it starts AddReminderActivity.
        service.onItemClick(fragment, typeRow);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get();
        // a date in the future is refused with its message
        Calendar next = Calendar.getInstance();
        // One year ahead is in the future whatever today's date is, so the refusal is always
        // triggered.
        next.add(Calendar.YEAR, 1);
        DateControl date = (DateControl) screens.Acct.control(add, "date");
        date.onDateSet(null, next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        Lb.first(add.getWindow().getDecorView(), GreenButton.class).performClick();
        assertEquals(Res.getString("privateDateInput_not_in_future"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Calendar today = Calendar.getInstance();
        // With today's date the save passes, and the due date becomes today plus 6 months.
        date.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        Lb.first(add.getWindow().getDecorView(), GreenButton.class).performClick();
        assertTrue(add.isFinishing());
        List<ListInfo> rows = service.getListInfos();
        // The new reminder is listed as the row right after its type row. If the type row is last,
        // get(i + 1) throws; if no type row matches, the whole row list is reported in the error.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).name.equals("reminder_dentist_name")) return (ReminderListInfo) rows.get(i + 1);
        }
        throw new AssertionError(rows);
    }

    @Test
    public void anAddedReminderListsUnderItsTypeWithItsDueDateAndSurvivesARestart() {
        // Only year and day of year are compared, so the alarm's time of day plays no part: added
        // on 15 January, it is due on 15 July.
        ReminderListInfo row = addDentistReminder();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 6);
        Calendar cal = row.alarm.getCal();
        assertEquals(due.get(Calendar.YEAR), cal.get(Calendar.YEAR));
        assertEquals(due.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.DAY_OF_YEAR));
        assertEquals("Zahnarztkontrolle fällig", row.alarm.getText());

        // A fresh ReminderManager stands in for a restart: it must reload the one reminder with
        // the same time in milliseconds.
        ReminderManager restarted = new ReminderManager();
        assertEquals(1, restarted.getReminderAlarms().size());
        assertEquals(cal.getTimeInMillis(), restarted.getReminderAlarms().get(0).getCal().getTimeInMillis());
    }

    @Test
    public void anOpenedReminderShowsItsTextDialsTheDoctorAndCheckedRemovesIt() throws Exception {
        // Signed in, because the call button dials the account's practice number.
        backend = Lb.signIn();
        ReminderListInfo row = addDentistReminder();
        new RemindersService().onItemClick(fragment, row);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
        assertTrue(Lb.texts(screen.getWindow().getDecorView()).contains(row.alarm.getFullText()));

        // the toolbar's call button dials the practice of the account
        List<IconButton> buttons = Lb.all(screen.getWindow().getDecorView(), IconButton.class, new java.util.ArrayList<>());
        buttons.get(buttons.size() - 1).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the signed-in account's practice.
        assertEquals("tel:030 1234567", dial.getDataString());

        // The green button asks for confirmation. Its positive button removes the reminder and
        // finishes the screen, and a new manager then finds no reminders.
        Lb.first(screen.getWindow().getDecorView(), GreenButton.class).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lb.idle();
        assertTrue(screen.isFinishing());
        assertTrue(new ReminderManager().getReminderAlarms().isEmpty());
    }

    @Test
    public void aLongPressDeletesAReminder() {
        ReminderListInfo row = addDentistReminder();
        RemindersService service = new RemindersService();
        service.onItemLongClick(fragment, service.getListInfos().get(0)); // a type row: nothing
        service.onItemLongClick(fragment, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lb.idle();
        // No ReminderListInfo row remains in the list, and a new manager reloads no reminder.
        assertFalse(service.getListInfos().stream().anyMatch(li -> li instanceof ReminderListInfo));
        assertTrue(new ReminderManager().getReminderAlarms().isEmpty());
    }

    @Test
    public void aDeletedRemindersAlarmsAreCancelled() {
        ReminderListInfo row = addDentistReminder();
        // Adding the reminder schedules at least one alarm for InternalAlertListener.
        assertTrue(reminderAlarms() > 0);
        RemindersService service = new RemindersService();
        service.onItemLongClick(fragment, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lb.idle();
        // Deleting the reminder leaves none of those alarms scheduled.
        assertEquals(0, reminderAlarms());
    }

    /**
     * Counts the scheduled alarms whose PendingIntent targets InternalAlertListener. Every
     * scheduled alarm must have an operation with a saved intent and a component for the stream to
     * run.
     */
    private static long reminderAlarms() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> InternalAlertListener.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).count();
    }

    @Test
    public void theChildHealthCheckRowListsTheChecksAndATapOpensItsPage() {
        ChildHealthCheckService service = new ChildHealthCheckService();
        // The first list item is the child health check row; clicking it starts
        // ChildHealthCheckReminderActivity.
        service.onItemClick(fragment, service.getListInfos().get(0));
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        ChildHealthCheckReminderActivity screen = Robolectric.buildActivity(ChildHealthCheckReminderActivity.class, intent).setup().get();
        ListView list = Lb.first(screen.getWindow().getDecorView(), ListView.class);
        // The list holds 11 items. Item 1 is U2, whose page opens in TextViewActivity with
        // view_url "u2".
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("U2: 3. bis 10. Lebenstag", list.getAdapter().getItem(1));
        // The click passes no view; position and id are both 1.
        list.performItemClick(null, 1, 1);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("u2", page.getStringExtra("view_url"));
    }
}
