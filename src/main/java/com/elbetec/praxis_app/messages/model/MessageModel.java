/*
 * Offers the older, account-based derivations for a Message. getCalendarStatus repeats the
 * Setting-row and calendar-provider check from Message, and adds debug logging. getRealPatientName
 * resolves the name from the last known account in AccountSource, not from markup in the message.
 * It holds no state, so each call reads everything fresh.
 */
package com.elbetec.praxis_app.messages.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.messages.activities.MessageActivity;

// wrapper for Message object

@Deprecated
public class MessageModel {
    public final static String TAG = "msg";

    public String getCalendarStatus(Message message, Context context) {
        String status = "not_needed";
        // Returns the same three values as Message.getCalendarStatus under the same conditions.
        if (message.getAppointment_id() != 0L) {
            Setting setting = DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                .where(SettingDao.Properties.Type.eq("message_appointment"), SettingDao.Properties.Key.eq(message.getAppointment_id().toString()))
                .limit(1).unique();
            if (setting != null) {
                if (MyApplication.instance.isPermitted(MessageActivity.CALENDAR_PERMISSIONS)) {
                    String eventId = setting.value;
                    Log.d(TAG, "got local appointment id: " + eventId);
                    String[] selectionArgs = new String[] { eventId };
                    String[] projection = new String[] {
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE,
                    };
                    // query
                    Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, CalendarContract.Events._ID + " = ? ", selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // The event title is read only for this log line.
                        Log.d(TAG, "event already exists: "+cursor.getString(cursor.getColumnIndex(projection[1])));
                        cursor.close();
                        return "saved";
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    Log.d(TAG, "no such event #2");
                }
            }
            return "not_saved";
        }
        return status;
    }

    /**
     * Returns "" unless the account is ready and the message has a patient_id. Otherwise it
     * returns either the account holder's own name or the matching patient's name.
     */
    public String getRealPatientName(Message message) {
        AccountSource accountSource =  ServiceLocator.getInstance().getService(AccountSource.class);
        Account account = accountSource.lastKnownAccount;
        if (account.isReady && !message.getPatient_id().equals("")) {
            // The account holder's own name is used only for role "myself" and only when the
            // "app_var" resource is not "hap"; every other case goes through the patient list.
            boolean isMySelf = account.role.equals("myself") && !Res.getString("app_var").equals("hap");
            if (isMySelf) {
                return (account.firstName + " " + account.lastName).replaceAll("\\s+", " ");
            } else {
                // Fallback used when no patient in the account has a matching ID, e.g. "Patient
                // 17".
                String msgPatientName = "Patient "+message.getPatient_id();
                for (Patient patient : account.patients) {
                    if (message.getPatient_id().equals(patient.ID)) {
                        // Runs of whitespace collapse to one space, so a trailing space in
                        // firstName plus the separator still yields "Ann Lee". The first match
                        // wins.
                        msgPatientName = (patient.firstName + " " + patient.lastName).replaceAll("\\s+", " ");
                        break;
                    }
                }
                return msgPatientName;
            }
        }
        return "";
    }
}
