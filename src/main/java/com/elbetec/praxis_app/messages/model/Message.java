/*
 * Holds one message's data with non-null defaults, and derives display values from it. Attachments
 * are decrypted with the local key from MessageSource when one exists, then parsed as form nodes.
 * Calendar status first looks up a Setting row that maps the appointment id to a calendar event
 * id, then checks the calendar provider for that event. The readable patient name is pulled out of
 * markup stored in patientName. Possible answers come from splitting confirmText. Every field is
 * public and also has a getter and setter, so callers may use either.
 */
package com.elbetec.praxis_app.messages.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import xml.FormNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

// internal model of message

public class Message {
    public Long uid;
    public Boolean isRead;

    public String content = "";
    public String name = "";
    public Date date = new Date();
    public Long message_id;
    public String type = "";
    public Boolean isConfirmable;
    public Boolean isConfirmed;
    public Long appointment_id;
    public String appointment_date;
    public Long appointment_local_id;
    public Boolean isDeleted;
    public String confirmText = "";
    public String doctor_id = "";
    public String patient_id = "";
    public String patientName = ""; // XML
    public String rawAttachments = "";

    /**
     * Boolean and appointment fields get explicit values so getters such as getIsRead can be
     * unboxed and getCalendarStatus can compare appointment_id without a null; uid and message_id
     * stay null until set.
     */
    public Message() {
        isRead = false;
        isConfirmable = false;
        isConfirmed = false;
        appointment_id = 0L;
        appointment_date = "";
        appointment_local_id = 0L;
        isDeleted = false;
    }

    /**
     * Returns a new list on every call, empty when rawAttachments is empty or cannot be parsed.
     */
    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<>();

        if (!rawAttachments.isEmpty()) {
            // first decrypt
            String decrypted = rawAttachments;
            MessageSource messageSource = ServiceLocator.getInstance().getService(MessageSource.class);
            SecretKey skey = messageSource.getLocalSk();
            if (skey != null) {
                try {
                    decrypted = ChatAndroidKeystore.decrypt(decrypted, skey);
                } catch (Exception e) {
                    Log.e("Message", "error decrypting attachments: "+e.getMessage());
                }
            }

            // A null parse result is treated as having no attachments rather than as an error.
            FormNode formNode = FormNode.parse(decrypted);
            if (formNode != null) {
                List<FormNode> attachmentNodes = formNode.getChildren("attachment");
                for (FormNode attachment : attachmentNodes) {
                    // One Attachment per "attachment" child, taking its filename and url
                    // attributes; other child names are ignored.
                    attachments.add(new Attachment(attachment.getAttribute("filename"), attachment.getAttribute("url")));
                }
            }
        }

        return attachments;
    }

    /**
     * Returns "not_needed" when appointment_id is 0, "saved" only when a Setting row exists,
     * calendar permission is granted and the provider returns a row for the stored event id, and
     * "not_saved" in every other case.
     */
    public String getCalendarStatus(Context context) {
        String status = "not_needed";
        if (this.appointment_id != 0L) {
            // check if we already created this
            Setting setting = DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                .where(SettingDao.Properties.Type.eq("message_appointment"), SettingDao.Properties.Key.eq(this.appointment_id.toString()))
                .limit(1).unique();
            if (setting != null) {
                // Without calendar permission the provider is not queried, so the result is
                // "not_saved" even if the event exists.
                if (MyApplication.instance.isPermitted(MessageActivity.CALENDAR_PERMISSIONS)) {
                    String eventId = setting.value;
                    String[] selectionArgs = new String[]{eventId};
                    String[] projection = new String[]{
                        CalendarContract.Events._ID,
                        CalendarContract.Events.TITLE,
                    };
                    // query
                    Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, CalendarContract.Events._ID + " = ? ", selectionArgs, null);
                    // Only whether a first row exists matters; the projected columns are never
                    // read. The cursor is closed on both paths.
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                        return "saved";
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return "not_saved";
        }
        return status;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    /**
     * Returns "first last" from the first kid_first_name / kid_last_name pair in patientName, or
     * "" when no pair is found or either part is empty. For example, "<kid_first_name> Ann
     * </kid_first_name>\n<kid_last_name>Lee</kid_last_name>" gives "Ann Lee".
     */
    public String getRealPatientName() {
        if (!this.patientName.isEmpty() || !this.patientName.trim().isEmpty()) {
            // The reluctant groups stop at the first closing tag, and \s* allows whitespace or
            // line breaks between the two elements.
            String regex = "<kid_first_name>(.*?)</kid_first_name>\\s*<kid_last_name>(.*?)</kid_last_name>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(this.patientName);

            // If a match is found
            if (matcher.find()) {
                String firstName = matcher.group(1);
                String lastName = matcher.group(2);
                // Both groups are checked before trimming, then each is trimmed and the two are
                // joined with a single space.
                if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
                    return firstName.trim() + " " + lastName.trim();
                }
            }
        }

        return "";
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public String getDoctor_id() {
        return doctor_id;
    }

    public void setDoctor_id(String doctor_id) {
        this.doctor_id = doctor_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(Long message_id) {
        this.message_id = message_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getIsConfirmable() {
        return isConfirmable;
    }

    public void setIsConfirmable(Boolean isConfirmable) {
        this.isConfirmable = isConfirmable;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public Long getAppointment_id() {
        return appointment_id;
    }

    public void setAppointment_id(Long appointment_id) {
        this.appointment_id = appointment_id;
    }

    public String getAppointment_date() {
        return appointment_date;
    }

    public void setAppointment_date(String appointment_date) {
        this.appointment_date = appointment_date;
    }

    public Long getAppointment_local_id() {
        return appointment_local_id;
    }

    public void setAppointment_local_id(Long appointment_local_id) {
        this.appointment_local_id = appointment_local_id;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getRawAttachments() {
        return rawAttachments;
    }

    public void setRawAttachments(String rawAttachments) {
        this.rawAttachments = rawAttachments;
    }

    /**
     * Splits on commas with any following whitespace, so "Yes, No,Maybe" gives [Yes, No, Maybe].
     * An empty confirmText gives a one-element list holding "". The list is fixed-size because it
     * comes from Arrays.asList.
     */
    public List<String> getPossibleAnswers() {
        String[] array = this.getConfirmText().split(",\\s*");
        return Arrays.asList(array);
    }
}
