/*
 * Returns "notempty" for a ListField with no picked keys.
 */
package com.elbetec.praxis_app.form.validator;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;

/**
 * A multiple-choice list field must have at least one value picked.
 */
public class HasOneOrMoreValuesValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        // Fields of any other type always pass; the single value of a ListField is never looked
        // at.
        if (field instanceof ListField && ((ListField) field).values.isEmpty()) {
            return "notempty";
        }
        return null;
    }
}
