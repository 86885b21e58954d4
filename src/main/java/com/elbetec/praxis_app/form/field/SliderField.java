/*
 * A field whose value is one of the strings in source; addSource appends entries to that list.
 */
package com.elbetec.praxis_app.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * A slider over the entries of source; the value is the entry at the slider's position.
 */
public class SliderField extends Field {

    public List<String> source = new ArrayList<>();

    public SliderField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.SliderControl";
    }

    public SliderField addSource(List<String> source) {
        // Appends to what is already there, so entries added twice appear twice.
        this.source.addAll(source);
        return this;
    }
}
