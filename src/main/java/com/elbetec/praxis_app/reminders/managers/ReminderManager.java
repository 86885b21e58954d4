/*
 * Keeps the reminders of the single shared instance in memory, reads them when it is constructed,
 * and writes them back in saveReminders. Alarms are derived on demand: getReminderAlarms collects
 * every reminder's alerts sorted by time, and setAlarms schedules a broadcast, keyed by alarm id,
 * for each one still ahead. addReminder only changes memory, so saveReminders must follow to store
 * and schedule the change. removeReminder cancels alarms itself.
 */
package com.elbetec.praxis_app.reminders.managers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.Res;

import com.elbetec.praxis_app.core.listeners.InternalAlertListener;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the user's reminders (at most one per type, by name), stores them in the file
 * "reminders.ser" and sets an alarm for each coming due date; the alarm's notification opens
 * that reminder.
 */
public class ReminderManager {
    private static final String TAG = "Reminders";
    private static final String FILENAME = "reminders.ser";

    /**
     * Created when the class is first used, so the stored list is read once, at that moment.
     */
    public static final ReminderManager instance = new ReminderManager();

    private List<Reminder> reminders = new ArrayList<>();

    /** Reads the stored reminders. */
    public ReminderManager() {
        // If there is no application or no file yet, reminders stays empty. A read error is logged
        // and also leaves it empty.
        File file = file();
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                reminders = (List<Reminder>) in.readObject();
            } catch (Exception e) {
                Log.e(TAG, "cannot read reminders: " + e.getMessage());
            }
        }
    }

    private static Application application() {
        try {
            return Res.currentApplication();
        } catch (Exception e) {
            return null;
        }
    }

    private static File file() {
        Application app = application();
        return app == null ? null : new File(app.getFilesDir(), FILENAME);
    }

    /** All alarms of all reminders, the earliest first. */
    public synchronized ArrayList<ReminderAlarm> getReminderAlarms() {
        ArrayList<ReminderAlarm> alarms = new ArrayList<>();
        for (Reminder r : reminders) {
            alarms.addAll(r.getAllAlerts());
        }
        // Sorted by each alarm's time in milliseconds. getEntry and setAlarms therefore walk the
        // earliest alarm first.
        alarms.sort(Comparator.comparing(a -> a.getCal().getTimeInMillis()));
        return alarms;
    }

    /** The alarm with this id, or null. */
    public synchronized ReminderAlarm getEntry(int id) {
        // Rebuilds the sorted list on each lookup. If ids repeat, the earliest alarm with that id
        // wins.
        for (ReminderAlarm alarm : getReminderAlarms()) {
            if (alarm.id == id) {
                return alarm;
            }
        }
        return null;
    }

    public synchronized void addReminder(Reminder reminder) {
        reminders.add(reminder);
    }

    /** Removes the reminders of this name (its type) and cancels their alarms. */
    public synchronized void removeReminder(String name) {
        // Alarms are cancelled while the matching reminders are still listed, because their alerts
        // can only be read from them. removeIf then drops every reminder with that name.
        for (Reminder r : reminders) {
            if (r.getNameOfReminder().equals(name)) {
                for (ReminderAlarm alarm : r.getAllAlerts()) {
                    cancelAlarm(alarm);
                }
            }
        }
        reminders.removeIf(r -> r.getNameOfReminder().equals(name));
    }

    /** Cancels the alarm set earlier for this due date, if there is one. */
    public void cancelAlarm(ReminderAlarm alarm) {
        Application app = application();
        if (app == null) {
            return;
        }
        // Builds an intent equal to the one setAlarms used: the same request code and target
        // class, since extras do not count in the match. FLAG_NO_CREATE gives null instead of
        // making a new PendingIntent when none exists.
        PendingIntent pi = PendingIntent.getBroadcast(app, alarm.id, new Intent(app, InternalAlertListener.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Cancels both the scheduled alarm and the PendingIntent itself, so a later FLAG_NO_CREATE
        // lookup finds nothing.
        if (pi != null) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }

    /** Stores the reminders and sets their alarms. */
    public synchronized void saveReminders() {
        File file = file();
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(reminders));
        } catch (Exception e) {
            Log.e(TAG, "cannot save reminders: " + e.getMessage());
        }
        // Alarms are set even when writing failed, so the schedule follows memory rather than the
        // file.
        setAlarms();
    }

    /** One alarm per coming due date, each broadcast to InternalAlertListener. */
    public synchronized void setAlarms() {
        Application app = application();
        if (app == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (ReminderAlarm alarm : getReminderAlarms()) {
            long at = alarm.getCal().getTimeInMillis();
            // Due dates already past get no alarm.
            if (at < now) {
                continue;
            }
            Intent intent = new Intent(app, InternalAlertListener.class);
            intent.putExtra("message", alarm.getText());
            intent.putExtra("launchClassName", "reminders.activities.ReminderActivity");
            intent.putExtra("flags", Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("reminder_entry_id", alarm.id);
            // The alarm id is the request code, so each due date gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of one already made for that id, and
            // setting the alarm again with it replaces the earlier time.
            PendingIntent pi = PendingIntent.getBroadcast(app, alarm.id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }
}
