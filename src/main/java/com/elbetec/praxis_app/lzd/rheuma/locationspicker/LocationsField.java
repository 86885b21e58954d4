/*
 * A form field whose value is a set of location strings, kept in one set object that setValues
 * refills in place.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import com.elbetec.praxis_app.form.field.Field;

import java.util.HashSet;
import java.util.Set;

/**
 * A form field holding a set of joint locations. Its control's view shares the set, so taps
 * there change the field directly.
 */
public class LocationsField extends Field {
    public HashSet<String> values = new HashSet<>();

    public LocationsField(String name, String value) {
        super(name, value);
    }

    /** Takes the given locations (the shared set keeps its identity) and shows them. */
    public void setValues(Set<String> newValues) {
        // Copies first because newValues may be this very set, and clearing it before reading
        // would leave it empty.
        HashSet<String> copy = new HashSet<>(newValues);
        values.clear();
        values.addAll(copy);
        // setField redraws the control with the new set. This step is skipped while no control
        // exists yet.
        if (control != null) {
            control.setField(this);
        }
    }
}
