/*
 * Wraps a function so that a screen can give its own check without writing a Validator class.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

import java.util.function.BiFunction;

/**
 * A check given by the screen as a function of field and form.
 */
public class CustomValidator implements Validator {

    private final BiFunction<Field, Form, String> check;

    public CustomValidator(BiFunction<Field, Form, String> check) {
        this.check = check;
    }

    @Override
    public String isValid(Field field, Form form) {
        // Returns the function's result unchanged: null means the field passes, any other string
        // is used as the error key.
        return check.apply(field, form);
    }
}
