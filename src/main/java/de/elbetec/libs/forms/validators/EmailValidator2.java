/*
 * Returns null when the value passes and the message from withDefault otherwise, so it can be
 * combined with NotEmptyValidator for required fields.
 */
package de.elbetec.libs.forms.validators;

import android.util.Patterns;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails on a value that is not an e-mail address; an empty value passes.
 */
public class EmailValidator2 extends Validator2 {
    @Override
    public String validate(FormField field) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(field.value.trim()).matches()) {
            return withDefault("email");
        }
        return null;
    }
}
