/*
 * A form field for one sleep phase, drawn by the control class it names. An optional listener is
 * stored here for the control to notify.
 */
package com.elbetec.praxis_app.lzd.schlaf.phasepicker;

import com.elbetec.praxis_app.form.field.Field;

/**
 * Form field picking one sleep phase (0..4, stored as text), shown by PhaseControl; a listener
 * hears each pick.
 */
public class PhaseField extends Field {

    public interface PhaseChangedListener {
        void onPhaseChanged(int phase);
    }

    public PhaseChangedListener phaseChangedListener;

    public PhaseField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl";
    }

    /**
     * Returns the field itself so the setter can be chained while the form is built. The listener
     * stays null unless it is set.
     */
    public PhaseField setPhaseChangedListener(PhaseChangedListener listener) {
        this.phaseChangedListener = listener;
        return this;
    }
}
