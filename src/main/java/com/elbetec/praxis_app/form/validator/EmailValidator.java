/*
 * Checks that a value looks like an e-mail address and returns "email" when it does not.
 */
package com.elbetec.praxis_app.form.validator;

import android.util.Patterns;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * An empty value passes (NotemptyValidator makes the field required).
 */
public class EmailValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(field.value).matches()) {
            return "email";
        }
        return null;
    }
}
