/*
 * A form field with an empty value, flagged noValue, drawn by the caption control class named as a
 * string.
 */
package com.elbetec.praxis_app.form.field;

/**
 * A heading row; its name is the string key of the text shown. It holds no value.
 */
public class CaptionField extends Field {

    public CaptionField(String name) {
        super(name, "");
        noValue = true;
        controlClass = "com.elbetec.praxis_app.form.control.CaptionControl";
    }
}
