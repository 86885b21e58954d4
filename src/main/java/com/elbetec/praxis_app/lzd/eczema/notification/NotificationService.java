/*
 * Schedules reminder alarms through AlarmManager that broadcast to AlarmReceiver, and cancels them
 * again. The request code of each alarm is saved in default preferences under the message id plus
 * _notif, so a later instance can rebuild the matching PendingIntent and cancel it.
 * scheduleNotifications also keeps the intents it creates in a per-instance map.
 */
package com.elbetec.praxis_app.lzd.eczema.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import app.core.Res;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public
class NotificationService
{
public NotificationManager mNotificationManager;
public AlarmManager alarmManager;

/**
 * Maps a message id to the PendingIntents that scheduleNotifications created in this instance.
 */
private HashMap<String, ArrayList<PendingIntent>> intentArray;

private static final String PRIMARY_CHANNEL_ID = "ecz_notification_channel";

/* --------------------------------------------------------------------------- */


public
NotificationService(Activity act)
{
    this.intentArray = new HashMap<String, ArrayList<PendingIntent>>();

    this.mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

    this.alarmManager = (AlarmManager) act.getSystemService(act.ALARM_SERVICE);
}

    /* --------------------------------------------------------------------------- */

public
void createNotificationChannel()
{
    // Creating a channel with an existing id does not add a second one.
    NotificationChannel notificationChannel = new NotificationChannel
            (PRIMARY_CHANNEL_ID,
                    Res.getString("ecz_notification_channel"), NotificationManager
                    .IMPORTANCE_DEFAULT);

    notificationChannel.enableLights(true);
    notificationChannel.setLightColor(Color.YELLOW);
    notificationChannel.enableVibration(true);
    notificationChannel.setDescription(Res.getString("ecz_next_form_general"));
    this.mNotificationManager.createNotificationChannel(notificationChannel);
}

/* --------------------------------------------------------------------------- */

public
void scheduleNotification(Context context, String lb_uid, String message_id, Date date, int days)
{
    // Cancelling first keeps at most one alarm per message id.
    cancelNotification(context, lb_uid, message_id);

    // Changes the caller's Date in place, in local time; seconds and milliseconds stay as given.
    date.setHours(10);
    date.setMinutes(14);

    Log.d("notified day", "" + date);

    Intent intent = new Intent(context, AlarmReceiver.class);

    int notif_id = (int)System.currentTimeMillis(); // epoch millis as a unique id


    intent.putExtra("logbook_id", lb_uid);

    intent.putExtra("message_id", message_id);

    intent.putExtra("notif_id", notif_id);

    // The key holds only the message id, not the logbook, so one stored id is kept per message.
    PreferenceStore.getDefaultPreferences().edit().putInt(message_id + "_notif", notif_id).apply();

    // The request code is the stored id, which lets cancelNotification find this exact alarm
    // again.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(
            context, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    if (alarmManager != null) {
        // Zero days means one alarm; otherwise the interval is days times a day in milliseconds,
        // computed as a long, so 90 gives 7,776,000,000 ms.
        if (days == 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    date.getTime(), alarmIntent);
            Log.d("notified day", "set once");
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    date.getTime(), days * AlarmManager.INTERVAL_DAY, alarmIntent);
            Log.d("notified day", "set repeat for: " + message_id + "; notif_id: " + notif_id);
        }
    }
}

/* --------------------------------------------------------------------------- */

public
void scheduleNotifications(Context context, String lb_uid, String message_id, Date date, int days, int num)
{
    cancelNotifications(context, lb_uid, message_id, num);
    // tempDate is the caller's object, so setHours changes the caller's date; the minutes are left
    // as they were.
    Date tempDate = date;
    tempDate.setHours(10);

    Intent intent = new Intent(context, AlarmReceiver.class);


    int positioned_notif_id = (int)System.currentTimeMillis(); // positioned_notif_id has to be unique

    intent.putExtra("logbook_id", lb_uid);
    intent.putExtra("message_id", message_id);
    // Every alarm in the series carries the base id as its extra, so the receiver posts each one
    // under that same id.
    intent.putExtra("notif_id", positioned_notif_id);

    PreferenceStore.getDefaultPreferences().edit().putInt(message_id + "_notif", positioned_notif_id).apply();

    // Request codes run from the base upward, one per day: base 1000 and num 3 give 1000, 1001 and
    // 1002 on three days.
    for (int i = 0; i < num; i++) {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, (positioned_notif_id + i), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        this.intentArray.computeIfAbsent(message_id, k -> new ArrayList<PendingIntent>()).add(alarmIntent);

        if (alarmManager != null) {
            if (days == 0) {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        tempDate.getTime(), alarmIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, tempDate.getTime(), (AlarmManager.INTERVAL_DAY * days), alarmIntent);
            }
        }
        tempDate = DateHelper.addDays(tempDate, 1);
    }
}

    /* --------------------------------------------------------------------------- */

public
void cancelNotification(Context context, String lb_uid, String message_id)
{
    if (alarmManager != null) {
        // -1 means nothing is stored, either never scheduled or already cancelled.
        int notif_id = PreferenceStore.getDefaultPreferences().getInt(message_id + "_notif", -1);

        if (notif_id != -1) {
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.putExtra("logbook_id", lb_uid);

            intent.putExtra("message_id", message_id);

            // PendingIntent matching ignores extras and compares the request code and the intent's
            // component, so this rebuilt intent finds the scheduled alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            alarmManager.cancel(alarmIntent);

            // A notification already on screen with this id is removed too.
            mNotificationManager.cancel(notif_id);

            PreferenceStore.getDefaultPreferences().edit().putInt(message_id + "_notif", -1).apply();
        }
    }
}

/* --------------------------------------------------------------------------- */

public
void cancelNotifications(Context context, String lb_uid, String message_id, int num)
{
    if (alarmManager != null) {
        // Only this message's alarms created through this same instance are in intentArray, since
        // a new service starts with an empty map; they leave it once cancelled.
        for (PendingIntent pendingIntent : this.intentArray.getOrDefault(message_id, new ArrayList<PendingIntent>())) {
            alarmManager.cancel(pendingIntent);
        }
        this.intentArray.remove(message_id);

        // The stored base id reaches series set up by other instances, which the map above cannot.
        int positioned_notif_id = PreferenceStore.getDefaultPreferences().getInt(message_id + "_notif", -1);

        if (positioned_notif_id != -1) {
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.putExtra("logbook_id", lb_uid);

            intent.putExtra("message_id", message_id);

            // num must equal the count used when scheduling, or some alarms of the series stay
            // active.
            for (int i = 0; i < num; i++) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(
                        context, (positioned_notif_id + i), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                alarmManager.cancel(alarmIntent);

                mNotificationManager.cancel(positioned_notif_id + i);
            }

            // commit writes synchronously, unlike the apply calls elsewhere.
            PreferenceStore.getDefaultPreferences().edit().remove(message_id + "_notif").commit();
        }
    }
}
}
