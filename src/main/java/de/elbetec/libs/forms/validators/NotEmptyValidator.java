/*
 * A required-field check. Unlike the other validators here it fails on empty input, and
 * whitespace-only text such as "  " counts as missing.
 */
package de.elbetec.libs.forms.validators;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails on a null, empty or blank value.
 */
public class NotEmptyValidator extends Validator2 {
    @Override
    public String validate(FormField field) {
        if (field.value == null || field.value.trim().isEmpty()) {
            return withDefault("notempty");
        }
        return null;
    }
}
