/*
 * Holds a date only as text in one fixed day-first pattern. getDate parses that text back, and
 * setDate formats a Date into it, so value stays the single stored state.
 */
package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;

/**
 * A date kept as "dd.MM.yyyy" text.
 */
public class DateField extends Field {

    public static final String format = "dd.MM.yyyy";

    public DateField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.DateControl";
    }

    /**
     * The picker starts here: the field's date, or now while it has none.
     */
    public Date getDate() {
        // A value that is empty or does not match the pattern parses to null here, which is what
        // triggers the fallback.
        Date date = DateHelper.parseDate(value, format);
        return date != null ? date : new Date();
    }

    public DateField setDate(Date date) {
        // Overwrites value only; no control is redrawn and no listener is told, unlike
        // DateTimeField.setDate.
        value = DateHelper.format(date, format);
        return this;
    }
}
