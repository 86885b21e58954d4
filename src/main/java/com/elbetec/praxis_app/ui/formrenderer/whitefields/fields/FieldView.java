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

    public void applyField(boolean layoutChanged, boolean valueChanged) {
        FormField field = getField();
        if (field == null) return;
        if (field.disabled) {
            hide();
        } else {
            show();
        }
    }

    public void clearErrors() {
        FormField field = getField();
        if (field != null) {
            field.clearErrors();
        }
    }

    public static FieldView create(FormField field, Context context) {
        if ("caption".equals(field.type)) {
            return new CaptionView(field, context);
        }
        return new StringView(field, context);
    }
}
