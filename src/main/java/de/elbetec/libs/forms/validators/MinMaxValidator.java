/*
 * A numeric range check on the field value; the bounds come from properties as strings.
 */
package de.elbetec.libs.forms.validators;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails when the value is not a number, or is below the "min" or above the "max" property (either
 * may be absent); an empty value passes. A decimal comma is read as a point.
 */
public class MinMaxValidator extends Validator2 {
    @Override
    public String validate(FormField field) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        String min = (String) properties.get("min");
        String max = (String) properties.get("max");
        try {
            // Every comma becomes a point, so "1,5" reads as 1.5, while "1.000,5" becomes
            // "1.000.5" and fails to parse.
            double number = Double.parseDouble(field.value.trim().replace(',', '.'));
            // Bounds are inclusive and are parsed with a point only. With min "0" and max "10",
            // "10,0" passes and "10,5" fails.
            if (min != null && number < Double.parseDouble(min) || max != null && number > Double.parseDouble(max)) {
                return withDefault("minMax");
            }
        } catch (NumberFormatException e) {
            // A non-number fails with the same message as an out-of-range value; a malformed bound
            // also lands here, so every non-empty value then fails.
            return withDefault("minMax");
        }
        return null;
    }
}
