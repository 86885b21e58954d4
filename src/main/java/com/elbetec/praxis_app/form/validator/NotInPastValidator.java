package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import java.util.Date;

import com.elbetec.praxis_app.utils.DateHelper;

/**
 * An empty or null value passes, so this validator does not make the field required. Dates must be
 * in dd.MM.yyyy format.
 */
public class NotInPastValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {

        String value = field.value;

        if(value == null || value.isEmpty()) {
            return null;
        }

        // The parsed date is midnight, so today is also taken at midnight. As a result, today's
        // own date does not count as in the past and is accepted.
        Date today = DateHelper.clearTime(new Date());
        Date date = DateHelper.parseDate(field.value, "dd.MM.yyyy");
        if (date == null) {
            return "invalid_format";
        } else if (date.before(today)) {
            return "not_in_past";
        }

        return null;
    }
}
