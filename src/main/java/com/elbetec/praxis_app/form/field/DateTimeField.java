/*
 * Keeps a date and time as text, always written and read with a POSIX English locale and the
 * device's default time zone. setDate rewrites the text, redraws an attached control and may call
 * the one registered listener. getDate parses the text back and falls back to the current time
 * when it does not parse.
 */
package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * A date and time kept as text in {@link #format}.
 */
public class DateTimeField extends Field {

    public static final String format = "dd.MM.yyyy HH:mm";

    public interface OnChangeListener {
        void onChange(Date date);
    }

    private OnChangeListener onChangeListener;

    public DateTimeField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.DateTimeControl";
    }

    public Date getDate() {
        // Uses the same locale and zone as setDate, so text written there reads back as the same
        // minute.
        Date date = DateHelper.parse(value, format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        return date != null ? date : new Date();
    }

    /**
     * The one-argument form never notifies, so calling it from inside onChange cannot loop.
     */
    public DateTimeField setDate(Date date) {
        return setDate(date, false);
    }

    /**
     * Stores the date and shows it on the control; with notify the change listener hears of it
     * (a pick in the control notifies, a listener setting the date itself does not).
     */
    public DateTimeField setDate(Date date, boolean notify) {
        value = DateHelper.format(date, format, DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        // The control is only redrawn when one is set; setField gets this field to read the new
        // text from.
        if (control != null) {
            control.setField(this);
        }
        // The listener receives the Date as given, not the text re-parsed, so seconds cut off by
        // the pattern still reach it.
        if (notify && onChangeListener != null) {
            onChangeListener.onChange(date);
        }
        return this;
    }

    public DateTimeField setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
        return this;
    }
}
