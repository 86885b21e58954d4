/*
 * A validator that fails only for a LocationsField whose set is empty. Every other field type
 * always passes.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.validator.Validator;

/**
 * At least one joint must be picked.
 */
public class RheumaPickerValidator implements Validator {

    @Override
    public String isValid(Field field, Form form) {
        if (field instanceof LocationsField && ((LocationsField) field).values.isEmpty()) {
            return "empty"; // the form shows lzd_rheuma_locations_empty
        }
        // null means the field is valid.
        return null;
    }
}
