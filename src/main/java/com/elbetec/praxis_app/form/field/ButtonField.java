/*
 * A form field with an empty value, flagged noValue, whose row is drawn by the button control
 * class named here as a string.
 */
package com.elbetec.praxis_app.form.field;

/**
 * A row that opens the activity named after the field ("settings" opens SettingsActivity). It
 * holds no value.
 */
public class ButtonField extends Field {

    public ButtonField(String name) {
        super(name, "");
        noValue = true;
        controlClass = "com.elbetec.praxis_app.form.control.ButtonControl";
    }
}
