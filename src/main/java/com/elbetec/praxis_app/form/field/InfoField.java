/*
 * A row whose text travels in the inherited value but is flagged noValue, drawn by the info
 * control class.
 */
package com.elbetec.praxis_app.form.field;

/**
 * A plain text row; the text is kept as the field's value and is not a form value.
 */
public class InfoField extends Field {

    public InfoField(String name, String text) {
        super(name, text);
        noValue = true;
        controlClass = "com.elbetec.praxis_app.form.control.InfoControl";
    }
}
