/*
 * Checks German-style dates against the current moment and returns null on success.
 */
package de.elbetec.libs.forms.validators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails on a dd.MM.yyyy date after now ("not_in_future") or on another format
 * ("invalid_format"); an empty value passes.
 */
public class NotInFutureValidator2 extends Validator2 {
    @Override
    public String validate(FormField field) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        // A fresh format on each call, so no SimpleDateFormat instance is shared; that class is
        // not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        // Strict parsing rejects impossible dates such as 31.02.2020 instead of rolling them into
        // March.
        format.setLenient(false);
        Date date;
        try {
            // parse reads from the start and ignores trailing text, so "01.01.2020 abc" is
            // accepted.
            date = format.parse(field.value);
        } catch (ParseException e) {
            // Returned as is, not through withDefault like the other failure.
            return "invalid_format";
        }
        // The parsed date is midnight at the start of that day in the default time zone, so
        // today's date passes.
        if (date.after(new Date())) {
            return withDefault("not_in_future");
        }
        return null;
    }
}
