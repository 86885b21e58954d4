/*
 * A field holding its value text as given, drawn by the smiley control class.
 */
package com.elbetec.praxis_app.form.field;

/**
 * Five-step smiley scale; the value is the chosen index "0" to "4".
 */
public class SmileysField extends Field {

    public SmileysField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.form.control.SmileysControl";
    }
}
