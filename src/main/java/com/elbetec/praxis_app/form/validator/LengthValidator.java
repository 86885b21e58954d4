/*
 * Bounds the length of a field's text; min and max are fixed when the validator is built.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;

/**
 * The value must have min to max characters.
 */
public class LengthValidator implements Validator {

    private final int min;
    private final int max;

    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String isValid(Field field, Form form) {
        // Null counts as length 0, so with min 1 a missing value fails; both bounds are inclusive,
        // so min 2 and max 5 accept "ab" and "abcde" but not "abcdef".
        int length = field.value == null ? 0 : field.value.length();
        if (length < min || length > max) {
            return "length";
        }
        return null;
    }
}
