/*
 * Checks the character count against optional bounds, which are stored in properties as strings.
 */
package de.elbetec.libs.forms.validators;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails when the value is shorter than the "min" or longer than the "max" property (either may be
 * absent); an empty value passes.
 */
public class LengthValidator2 extends Validator2 {
    @Override
    public String validate(FormField field) {
        if (field.value == null || field.value.isEmpty()) {
            return null;
        }
        // length() counts UTF-16 units, so an emoji outside the basic plane counts as two.
        int length = field.value.length();
        String min = (String) properties.get("min");
        String max = (String) properties.get("max");
        // && binds tighter than ||, so each bound is checked only when it is present. Bounds are
        // inclusive: with min "3" and max "5", "ab" fails, "abc" and "abcde" pass, and "abcdef"
        // fails. A bound that is not an integer makes parseInt throw out of validate.
        if (min != null && length < Integer.parseInt(min) || max != null && length > Integer.parseInt(max)) {
            return withDefault("length");
        }
        return null;
    }
}
