/*
 * Two public strings with no constructor, so both start null.
 */
package com.elbetec.praxis_app.account.model;

/** One line of the practice's opening hours: the day's label and its times. */
public class DoctorSchedule {
    public String day;
    public String text;
}
