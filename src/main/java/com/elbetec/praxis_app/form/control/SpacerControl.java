/*
 * A form control that shows as an empty, transparent row. Its height comes from the SpacerField it
 * is bound to.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;

import de.elbetec.libs.layout.DensityUtils;

/**
 * Empty transparent row of the spacer field's height.
 */
public class SpacerControl extends Control {

    public SpacerControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();
        // Set after super.createUI so it overrides whatever background that call sets.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        if (field instanceof SpacerField) {
            // The field's height is in dp and is converted to pixels; any other field type leaves
            // the height unchanged.
            layout.setHeight(DensityUtils.dpToPxInt(((SpacerField) field).height));
        }
    }
}
