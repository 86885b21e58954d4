/*
 * Holds one named reminder and its alarms, which are derived from string resources keyed by the
 * name. The constructor builds at most one ReminderAlarm, dated a resource-given number of months
 * after start and only if that date is not yet past. removeEntry drops and cancels alarms through
 * ReminderManager.instance and, once the list is empty, removes and saves the reminder there.
 */
package com.elbetec.praxis_app.reminders.models;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Reminder implements Serializable {

    private static final long serialVersionUID = -3250538762508231807L;
    private static final String TAG = "Reminders";

    protected String reminderName = "";
    protected final Calendar start;

    protected final ArrayList<ReminderAlarm> alertReminders = new ArrayList<>();

    public Reminder(String reminderName, Calendar start) {
        this.start = start;
        this.reminderName = reminderName;

        initReminders(start);
    }

    public ArrayList<ReminderAlarm> getAllAlerts() {
        return alertReminders;
    }

    public String getNameOfReminder() {
        return reminderName;
    }

    protected void initReminders(Calendar start) {
        try {
            // Each key is the name without "_name" plus a suffix, e.g. "x_name" reads
            // "x_reminder", "x_reminder_text" and "x_months".
            String name = Res.getString(reminderName.replace("_name", "") + "_reminder");
            String text = Res.getString(reminderName.replace("_name", "") + "_reminder_text");
            int years = Integer.parseInt(Res.getString(reminderName.replace("_name", "") + "_months"));

            // Cloned so that adding the months leaves the stored start unchanged.
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, years);

            Date now = new Date();
            // An end date in the past adds no alarm; a missing resource or a non-numeric month
            // count lands in the catch. Either way the list stays empty.
            if(now.getTime() <= end.getTime().getTime()) {
                String date = DateHelper.format(end.getTime(), "EEEE, dd.MM.yyyy");
                String newText = text.replace("#1#", date);
                alertReminders.add(new ReminderAlarm(end, this, name, newText, 1));
            }
        }
        catch (Exception ex) {
            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("Reminder: can not calculate new date", "error", ex.getMessage());
        }
    }

    public void removeEntry(ReminderAlarm entry) {
        alertReminders.remove(entry);
        ReminderManager.instance.cancelAlarm(entry);
        if(alertReminders.size() == 0) {
            // automatically remove this entry from manager
            ReminderManager manager = ReminderManager.instance;
            manager.removeReminder(reminderName);
            manager.saveReminders();
        }
    }
}
