/*
 * A base control for the "whitefields" set. It builds the usual control, then clears the row's
 * background and insets its layout so each field stands apart.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.form.control.Control;

import de.elbetec.libs.layout.DensityUtils;

/**
 * Base of the "whitefields" control set: the row itself is transparent and inset, so each field
 * stands as a white box of its own on the screen's background.
 */
public class WhiteControl extends Control {

    public WhiteControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        // The base UI is built first, so the colour, padding and margin below are applied after
        // it.
        super.createUI();
        setBackgroundColor(Color.TRANSPARENT);
        // 16 dp of padding on the left and right and 10 dp of margin below, converted to pixels
        // for the screen density.
        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        layout.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
    }
}
