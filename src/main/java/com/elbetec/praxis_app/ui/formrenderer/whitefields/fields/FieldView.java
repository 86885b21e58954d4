/*
 * Simpler base for field views in the white-frame renderer, with the same create, applyField and
 * clearErrors entry points as the paged renderer's views but no error display.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;

import com.elbetec.praxis_app.ui.formrenderer.BasicFieldView;

import de.elbetec.libs.forms.FormField;

/**
 * Base of the white-frame field views (WhiteFieldsFormRenderer): hides the view while its field is
 * disabled; create gives a caption view for captions and a string view for every other field.
 */
public abstract class FieldView extends BasicFieldView {

    public FieldView(FormField field, Context context) {
        super(field, context);
    }

    /**
     * Both flags are ignored here; only visibility follows the field.
     */
    public void applyField(boolean layoutChanged, boolean valueChanged) {
        FormField field = getField();
        if (field == null) return;
        if (field.disabled) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Clears only the model's errors, since these views show no error block.
     */
    public void clearErrors() {
        FormField field = getField();
        if (field != null) {
            field.clearErrors();
        }
    }

    /** The view for the field, already showing the field's title and value. */
    public static FieldView create(FormField field, Context context) {
        // Calling equals on the literal keeps a null type from throwing; such a field gets a
        // StringView.
        FieldView view = "caption".equals(field.type)
                ? new CaptionView(field, context)
                : new StringView(field, context);
        view.applyField(false, true);
        return view;
    }
}
