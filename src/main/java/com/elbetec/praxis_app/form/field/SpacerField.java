/*
 * A value-less row that only carries a height for the spacer control class.
 */
package com.elbetec.praxis_app.form.field;

/**
 * Empty space between rows, height in dp. It holds no value.
 */
public class SpacerField extends Field {

    public int height;

    public SpacerField(String name) {
        // A height of 20 is used when none is given.
        this(name, 20);
    }

    public SpacerField(String name, int height) {
        super(name, "");
        this.height = height;
        noValue = true;
        controlClass = "com.elbetec.praxis_app.form.control.SpacerControl";
    }
}
