/*
 * A field for picking one string out of a list. The constructor chooses the normal or wide radio
 * control class, addSource appends entries, and setUseValues switches on showing them through
 * translateFormat keys.
 */
package com.elbetec.praxis_app.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice out of source; the value is the chosen entry. With useValues the entries are shown
 * through the string keys translateFormat makes of them ("#1#" stands for the entry).
 */
public class RadioField extends Field {

    public List<String> source = new ArrayList<>();
    public boolean useValues = false;
    /**
     * With a format of "opt_#1#", an entry "yes" would be shown through the key "opt_yes"; the
     * default "#1#" uses the entry itself as key.
     */
    public String translateFormat = "#1#";

    public RadioField(String name, String value) {
        this(name, value, false);
    }

    /**
     * wide: the items go full width below the caption, for long item texts.
     */
    public RadioField(String name, String value, boolean wide) {
        super(name, value);
        // The class name is fixed at construction; there is no setter to switch between wide and
        // narrow later.
        controlClass = wide
                ? "com.elbetec.praxis_app.form.control.WideRadioControl"
                : "com.elbetec.praxis_app.form.control.RadioControl";
    }

    public RadioField addSource(List<String> source) {
        // Appends rather than replaces: two calls give both lists in order, and the given list is
        // not kept.
        this.source.addAll(source);
        return this;
    }

    public RadioField setUseValues(boolean useValues) {
        this.useValues = useValues;
        return this;
    }
}
