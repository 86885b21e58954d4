/*
 * Connects a PhaseField to the add screen. It holds the begin, end, spacer and help fields, and on
 * every phase pick it passes them to AddEventActivity.updatePhaseFields.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseField;

/**
 * Shows the fields a picked phase needs (end time, help list) on the add screen.
 */
public class PhaseListener implements PhaseField.PhaseChangedListener {
    private final AddEventActivity activity;
    private final DateTimeField beginnField;
    private final DateTimeField endField;
    private final Field spacer;
    private final Field help;

    public PhaseListener(AddEventActivity activity, DateTimeField beginnField, DateTimeField endField, Field spacer, Field help) {
        this.activity = activity;
        this.beginnField = beginnField;
        this.endField = endField;
        this.spacer = spacer;
        this.help = help;
    }

    @Override
    public void onPhaseChanged(int phase) {
        // Passes the new phase and the fields captured at construction to
        // AddEventActivity.updatePhaseFields, which decides what is shown. Nothing is kept between
        // calls.
        AddEventActivity.updatePhaseFields(activity, beginnField, endField, spacer, help, phase);
    }
}
