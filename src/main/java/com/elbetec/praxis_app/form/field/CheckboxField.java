/*
 * A form field that passes its value text through unchanged; isRequired sets a public flag and
 * returns the field, so calls can be chained.
 */
package com.elbetec.praxis_app.form.field;

/**
 * A yes/no tick; the value is "true" or "false".
 */
public class CheckboxField extends Field {

    /**
     * Starts false, so a checkbox is optional unless isRequired(true) is called.
     */
    public boolean required = false;

    public CheckboxField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.CheckboxControl";
    }

    public CheckboxField isRequired(boolean required) {
        this.required = required;
        return this;
    }
}
