package com.elbetec.praxis_app.core.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.messages.sync.MessageReceiver;
import com.elbetec.praxis_app.telemed.sync.TeleMedReceiver;
import com.elbetec.praxis_app.utils.FirebaseService;

/**
 * The AlarmManager manages the all planned default app actions
 *
 * - Messages
 * - Telemed
 */

public class SchedulerManager {


    /**
     * @brief   The defaultApp keys to be used to identify the alarms
     */
    public final int REQUEST_CODE_TELEMED = 10001;
    /**
     * Only these request codes tie the PendingIntents together, so scheduling and cancelling must
     * use the same code and receiver class to match.
     */
    public final int REQUEST_CODE_LZD = 10002;
    public final int REQUEST_CODE_MESSAGES = 10003;

    /**
     * @brief   One minute in milliseconds
     */
    private final long INTERVALL_EVERY_MINUTE = 60  * 1000;

    /*
     The context used to get the systems AlarmManager service
     */
    private Context context;

    public SchedulerManager(Context context) {
        this.context = context;
    }

    /**
     * @brief   sets the enabled state of a receiver component to enabled
     * @param c The receiver class
     */
    public static void cancelReceiver(Context context, Class<?> c) {

        ComponentName receiver = new ComponentName(context, c);

        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * @brief   to cancel a specific service that is running repeating
     * @param c The reiver receiverClass
     * @param request_code  Thekey to define the service to be stop
     */
    private boolean cancelSchedule(Class<?> c, int request_code) {

        try {
            Context context = MyApplication.getAppContext();

            final AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, c);

            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent, which is then cancelled
            // together with the alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if(null!=alarmIntent){
                // ***CANCELING THE ALARM
                alarmMgr.cancel(alarmIntent);

                // ***CANCELING THE PENDING INTENT
                alarmIntent.cancel();
            }
        } catch (Exception e) {

            Bundle params = new Bundle();

            String event_name = "";

            // The analytics event name tells which alarm failed to cancel; unknown codes get a
            // generic name.
            switch (request_code) {

                case REQUEST_CODE_LZD:
                    event_name = "Alarmmanger: can not cancel lzd manuelly";
                    break;
                case REQUEST_CODE_MESSAGES:
                    event_name = "Alarmmanger: can not cancel msg manuelly";
                    break;
                case REQUEST_CODE_TELEMED:
                    event_name = "Alarmmanger: can not cancel ovs manuelly";
                    break;
                default:
                    event_name = "Alarmmanger: can not cancel service of AlarmManager";
            }

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent(event_name, params);
            return false;
        }

        return true;
    }


    /**
     * @brief   schedules the messages update interval
     */
    private boolean scheduleMessages() {

        try {
            Context context = MyApplication.getAppContext();

            // Define the general intent pointing to the MessageReceiver class
            Intent intent = new Intent(context, MessageReceiver.class);

            // Add request code as extra to the intent
            intent.putExtra("id", REQUEST_CODE_MESSAGES);

            // Define the pending intent for this receiver, by describing requestCode, intent and flag
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_MESSAGES, intent,  PendingIntent.FLAG_CANCEL_CURRENT |  PendingIntent.FLAG_IMMUTABLE);

            // Null pointer check as good practise
            if(null!=alarmIntent){

                // Define the alarmManager to fire the receiver
                final AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP wakes the device at wall-clock time.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        alarmIntent);
            }

        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent(
                    "Alarmmanger: can not schedule msg", params);

            return false;
        }

        return true;
    }

    /**
     * @brief   schedules the telemed update interval
     */
    private boolean scheduleTeleMed() {

        try {
            Context context = MyApplication.getAppContext();

            // Define the general intent pointing to the TeleMedReceiver class
            Intent intent = new Intent(context, TeleMedReceiver.class);

            // Add request code as extra to the intent
            intent.putExtra("id", REQUEST_CODE_TELEMED);

            // Define the pending intent for this receiver, by describing requestCode, intent and flag
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_TELEMED, intent,  PendingIntent.FLAG_CANCEL_CURRENT |  PendingIntent.FLAG_IMMUTABLE);

            // Null pointer check as good practise
            if(null!=alarmIntent){

                // Define the alarmManager to fire the receiver
                final AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis(),
                        AlarmManager.INTERVAL_HOUR,
                        alarmIntent);
            }

        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent("Alarmmanger: can not schedule ovs", params);
            return false;
        }

        return true;
    }


    /**
     * @brief   will STOP ALL ALARMS
     */
    public boolean cancelAllSchedules (){

        try {

            cancelSchedule(TeleMedReceiver.class, REQUEST_CODE_TELEMED);
            cancelSchedule(MessageReceiver.class, REQUEST_CODE_MESSAGES);

        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent("alarmmanager_cannor_cancel",params);
            return  false;
        }


        return true;
    }

    /**
     * @brief   will RESTART/RESCHEDULE ALL ALARMS
     */
    public boolean restartAll() {

        try {
            cancelAllSchedules();
            scheduleMessages();
            scheduleTeleMed();
        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("message", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent("alarmmanager_could_not_start",params);
            return  false;
        }
        return true;
    }

    /**
     * Re-arms only the messages alarm, with its first run right away.
     */
    public boolean scheduleMessagemanually () {

        try {
            cancelSchedule(MessageReceiver.class, REQUEST_CODE_MESSAGES);
            scheduleMessages();
        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent("Alarmmanger: " +
                    "can not schedule msg manually", params);
            return false;
        }
        return true;
    }

    /**
     * Re-arms only the telemed alarm, with its first run right away.
     */
    public boolean scheduleTeleMedmanually () {
        try {
            cancelSchedule(TeleMedReceiver.class, REQUEST_CODE_TELEMED);
            scheduleTeleMed();
        } catch (Exception e) {

            Bundle params = new Bundle();

            params.putString("error", e.getMessage());

            ((FirebaseService) ServiceLocator.getInstance()
                    .getService(FirebaseService.class)).logEvent("Alarmmanger: " +
                    "can not schedule ovs manually", params);
            return false;
        }
        return true;
    }
}
