/*
 * Returns "notempty" for a missing or empty value.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * Makes the field required.
 */
public class NotemptyValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        // Only null or zero length fails; a value of spaces alone passes.
        if (field.value == null || field.value.isEmpty()) {
            return "notempty";
        }
        return null;
    }
}
