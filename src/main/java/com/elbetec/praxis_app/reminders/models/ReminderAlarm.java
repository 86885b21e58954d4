/*
 * One scheduled alarm of a reminder. It keeps the calendar time, the owning Reminder, a short
 * title and a full text, all fixed at construction and only read afterwards.
 */
package com.elbetec.praxis_app.reminders.models;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One due date of a reminder, with the alarm's title and full text. Its id is stable across
 * restarts: the reminder's name and the alarm's number within it.
 */
public class ReminderAlarm implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int id;
    private final Calendar cal;
    private final Reminder parent;
    private final String text;
    private final String fullText;

    public ReminderAlarm(Calendar cal, Reminder parent, String text, String fullText, int number) {
        this.cal = cal;
        this.parent = parent;
        this.text = text;
        this.fullText = fullText;
        // The id is the hashCode of the reminder name, "#" and the number. For example, "Vitamin
        // D" with number 2 hashes "Vitamin D#2", so rebuilding that alarm gives the same int.
        this.id = (parent.getNameOfReminder() + "#" + number).hashCode();
    }

    public Reminder getParent() {
        return parent;
    }

    public Calendar getCal() {
        return cal;
    }

    public String getText() {
        return text;
    }

    public String getFullText() {
        return fullText;
    }
}
