/*
 * Compares two fields of the same form. The other field's value is looked up by name through the
 * form at validation time, so it always sees that field's current value.
 */
package de.elbetec.libs.forms.validators;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Validator2;

/**
 * Fails when the value differs from the value of the form field named by the "field" property.
 */
public class EqualToValidator extends Validator2 {
    @Override
    public String validate(FormField field) {
        Form2 form = field.getForm();
        String other = (String) properties.get("field");
        // Without a form or a configured field name there is nothing to compare, so the check
        // passes.
        if (form == null || other == null) {
            return null;
        }
        // A null value compares as "". The comparison is case-sensitive and untrimmed, and if
        // getFieldValue returns null every value fails.
        String value = field.value == null ? "" : field.value;
        if (!value.equals(form.getFieldValue(other))) {
            return withDefault("equalTo");
        }
        return null;
    }
}
