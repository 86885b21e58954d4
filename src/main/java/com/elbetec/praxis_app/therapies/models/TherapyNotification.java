/*
 * Value holder for one notification, with a natural order that lets a list of them be sorted by
 * date.
 */
package com.elbetec.praxis_app.therapies.models;

import java.util.Date;

/**
 * A notification sent in a therapy phase (an amount, e.g. a dose, at a time, with a note);
 * ordered by date, oldest first, undated last.
 */
public class TherapyNotification implements Comparable<TherapyNotification> {
    public String id;
    public String amount;
    public Date date;
    public String note;

    @Override
    public int compareTo(TherapyNotification other) {
        // Undated items sort after dated ones and tie with each other: two undated give 0, undated
        // against dated gives 1.
        if (date == null) return other.date == null ? 0 : 1;
        if (other.date == null) return -1;
        return date.compareTo(other.date);
    }
}
