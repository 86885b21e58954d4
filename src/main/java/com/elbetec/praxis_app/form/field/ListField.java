/*
 * Configuration and state of a list picker. The constructor fixes single or multiple mode and the
 * control class, and chained setters attach the item source and the titles and captions the picker
 * shows. One pick lives in the inherited value, several in the values set; setValues replaces that
 * set and redraws an attached control.
 */
package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.form.control.list.Source;

import java.util.HashSet;
import java.util.Set;

/**
 * A value picked from a list source in ListVariantsActivity: one key in value, or with isMultiple
 * several keys in values. valueCaption, when set, is shown in place of the value.
 */
public class ListField extends Field {

    public boolean canAdd = false;
    public boolean isMultiple;
    public String pickerTitle;
    public String filterTitle;
    public String listCaption;
    public String listSubcaption;
    public String addItemPlaceholder;
    public String valueCaption;
    /**
     * Starts as an empty set rather than null, so HasOneOrMoreValuesValidator can call isEmpty on
     * it directly.
     */
    public Set<String> values = new HashSet<>();
    /**
     * Stays null until addListSource is called; the setter keeps the given object, it does not
     * copy it.
     */
    public Source listSource;

    public ListField(String name, String value, boolean isMultiple) {
        super(name, value);
        this.isMultiple = isMultiple;
        controlClass = "com.elbetec.praxis_app.form.control.ListControl";
    }

    public ListField addListSource(Source listSource) {
        this.listSource = listSource;
        return this;
    }

    public ListField setPickerTitle(String pickerTitle) {
        this.pickerTitle = pickerTitle;
        return this;
    }

    public ListField setFilterTitle(String filterTitle) {
        this.filterTitle = filterTitle;
        return this;
    }

    public ListField setListCaptions(String listCaption, String listSubcaption) {
        this.listCaption = listCaption;
        this.listSubcaption = listSubcaption;
        return this;
    }

    /**
     * Takes the picked keys of a multiple list and shows them on the control, as Form.setValue
     * does for one value.
     */
    public ListField setValues(Set<String> values) {
        // Keeps the caller's set itself, so later changes the caller makes to that set show here
        // too.
        this.values = values;
        if (control != null) {
            control.setField(this);
        }
        return this;
    }

    /**
     * Only the flag changes; neither value nor values is cleared when switching modes.
     */
    public ListField setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
        return this;
    }
}
