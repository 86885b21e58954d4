/*
 * Renders a form caption as a transparent, padded block holding one dark, centred text label,
 * whose text is the field's title and is refreshed whenever the form reports a changed value.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

/**
 * View class for captions in form
 */
public class CaptionView extends FieldView {

    private final LayoutTextLabel captionLbl;

    public CaptionView(FormField field, Context context) {
        super(field,context);
        // Fully transparent, so the caption shows the form background rather than a field frame.
        view.setBackgroundColor(0x00000000);

        setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(27));
        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(6));
        setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.darkColored.centered");
        appendChild(captionLbl);

    }

    @Override
    public void applyField( boolean layoutChanged, boolean valueChanged) {
        super.applyField(layoutChanged, valueChanged);
        FormField field = getField();
        if (field != null) {
            // Only a value change rewrites the title; a layout-only change keeps the current text.
            if (valueChanged) {
                captionLbl.setText(field.getNiceTitle());
                captionLbl.dirty();
            }
        }
    }
}
