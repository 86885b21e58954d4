/*
 * Each form field view is made through create, which chooses a concrete view from the field's type
 * and control strings and then applies the field once without errors. Afterwards the renderer
 * calls applyField to sync visibility and error text with the FormField, and clearErrors to reset
 * both the field's errors and the shown block. Subclasses that want an error line call
 * createErrorBlock while building their children; without it errorBlock stays null and error
 * handling is skipped.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import com.elbetec.praxis_app.ui.formrenderer.BasicFieldView;
import com.elbetec.praxis_app.ui.formrenderer.form.ErrorBlock;

import de.elbetec.libs.forms.FormField;

/**
 * Base of the field views of the paged form renderer: hides the view while its field is disabled
 * (displayif), shows the field's first error in an error block under it, and picks the view for a
 * field by its type and control in create.
 */
public abstract class FieldView extends BasicFieldView {
    /**
     * Null until createErrorBlock runs; every use checks for that.
     */
    protected ErrorBlock errorBlock;

    public FieldView(FormField field, Context context) {
        super(field, context);
    }

    /**
     * Error text is set only when showErrors is on and the field is invalid; a valid field hides
     * its block. updateValue is for the subclasses, which load the field's value into their
     * widgets.
     */
    public void applyField(boolean showErrors, boolean updateValue) {
        FormField field = getField();
        if (field == null) return;

        if (field.disabled) {
            hide();
        } else {
            show();
        }

        // With showErrors off and the field still invalid, neither branch runs, so an error
        // already on screen stays until the field turns valid or clearErrors is called.
        if (errorBlock != null) {
            if (showErrors && !field.isValid()) {
                errorBlock.setText(field.getFirstNiceError());
                errorBlock.show();
            } else if (field.isValid()) {
                errorBlock.hide();
            }
        }
    }

    public void clearErrors() {
        FormField field = getField();
        if (field != null) {
            field.clearErrors();
        }
        if (errorBlock != null) {
            errorBlock.hide();
        }
    }

    /**
     * Appends the (hidden) error block as the last child; views call it at the end of their
     * constructor.
     */
    protected void createErrorBlock(Context context) {
        errorBlock = new ErrorBlock(context);
        errorBlock.hide();
        appendChild(errorBlock);
    }

    /**
     * The view for the field, already showing the field's current value (the first render shows
     * values set before it).
     */
    public static FieldView create(FormField field, Context context) {
        FieldView view = createView(field, context);
        // showErrors is false so a field that is not yet valid does not open with an error;
        // updateValue is true so subclasses load the current value.
        view.applyField(false, true);
        return view;
    }

    private static FieldView createView(FormField field, Context context) {
        // Nulls become empty strings because a switch on a null String throws and startsWith needs
        // a receiver; an absent type falls to default and gets a StringView.
        String type = field.type == null ? "" : field.type;
        String control = field.control == null ? "" : field.control;
        switch (type) {
            case "caption":
                return new CaptionView(field, context);
            case "metaquestion":
                return new MetaquestionView(field, context);
            case "string":
                // A string field whose control starts with "rate", such as "rate5", is drawn as a
                // rating row, like radios with the same prefix.
                if (control.startsWith("rate")) {
                    return new RadioRateView(field, context);
                }
                if (control.equals("textarea")) {
                    return new TextAreaView(field, context);
                }
                return new StringView(field, context);
            case "text":
                return new TextView(field, context);
            case "number":
                return new NumberView(field, context);
            case "date":
                return new DateView(field, context);
            case "duration":
                return new DurationPickerView(field, context);
            case "temperature":
                return new TemperatureView(field, context);
            case "countrypicker":
                return new CountryPickerView(field, context);
            case "checkbox":
            case "multicheckbox":
            case "multiselect":
            case "checkboxspecial":
                // split drops trailing empty parts, so "a_b_c" gives three parts and a
                // multi-column view, while "a_b_" gives two and a plain checkbox.
                if (control.split("_").length == 3) {
                    return new CheckboxMultiColView(field, context);
                }
                return new CheckboxView(field, context);
            case "radio":
            case "radioscala":
            case "radiobox":
            case "colorpicker":
                // A dependent role wins over every other control except emoji, which keeps
                // RadioEmojiView; field.properties must not be null here.
                if ("dependent".equals(field.properties.get("role")) && !control.startsWith("emoji")) {
                    return new RadioHorizonDepentView(field, context);
                }
                if (control.startsWith("emoji")) {
                    return new RadioEmojiView(field, context);
                } else if (control.startsWith("rate")) {
                    return new RadioRateView(field, context);
                } else if (control.startsWith("slider")) {
                    return new RadioSliderView(field, context);
                } else if (control.startsWith("ladder")) {
                    return new RadioLadderView(field, context);
                }
                return new RadioScalaView(field, context);
            default:
                return new StringView(field, context);
        }
    }
}
