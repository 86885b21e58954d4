/*
 * Returns "trim" when trimming would change the value.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Rejects a value that begins or ends with white space.
 */
public class TrimValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        // Null passes; " a" and "a\t" fail, while "a b" passes, since inner spaces are untouched.
        if (field.value != null && !field.value.equals(field.value.trim())) {
            return "trim";
        }
        return null;
    }
}
