/*
 * Requires the exact text "true" in the field.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * A checkbox that must be ticked (terms, rules).
 */
public class NotcheckedValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        // Comparison is case-sensitive and null-proof: null, "TRUE" and "false" all give the
        // error.
        if (!"true".equals(field.value)) {
            return "notchecked";
        }
        return null;
    }
}
