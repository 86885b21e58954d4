/*
 * Renders a single-line text input row for a form field, with a caption on the left and an
 * editable value that fills the remaining width on the right. The constructor builds the Yoga
 * layout tree and installs a TextWatcher that trims each edit and writes it into the owning form
 * through setFieldValue. applyField, reached through the base class, refreshes the caption, hint
 * and keyboard input type, and replaces the displayed text from the field when updateValue is
 * true. For the "positive_integer" control, non-digits are stripped while typing, before the value
 * is stored.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import de.elbetec.libs.forms.fields.StringField2;

public class StringView extends FieldView {

    /**
     * The only path from typing to the form: its watcher pushes every change into the field's
     * form.
     */
    private final EditText valueLbl;
    private final LayoutTextLabel captionLbl;

    public StringView(FormField field, Context context) {
        super(field, context);

        final LayoutNode container = new LayoutNode(context);
        container.view.setBackgroundColor(Color.WHITE);
        container.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        container.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        container.setFlexDirection(YogaFlexDirection.ROW);
        container.setAlignItems(YogaAlign.CENTER);
        appendChild(container);

        captionLbl = new LayoutTextLabel(context);
        // Caps the caption at 240dp so a long title wraps instead of pushing the input below its
        // 48dp minimum width.
        captionLbl.setMaxWidth(DensityUtils.dpToPxInt(240));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        container.appendChild(captionLbl);

        final LayoutNode valueContainer = new LayoutNode();
        valueContainer.setFlex(1);
        valueContainer.setMinWidth(DensityUtils.dpToPxInt(48));
        valueContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        container.appendChild(valueContainer);

        valueLbl = new EditText(context);
        valueLbl.setId(R.id.lblBicycleSize);
        // With state saving off, Android does not restore the typed text on its own; the text
        // comes back only through applyField.
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        valueLbl.setNextFocusUpId(R.id.lblBicycleSize);
        valueLbl.setNextFocusLeftId(R.id.lblBicycleSize);
        valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString().trim();

                // Example: typing "12 a3" gives "123" after the replaceAll. That differs from the
                // editable, so setText runs and fires this method again with "123". The text now
                // matches, so no further setText happens and the loop ends.
                if (field.control.equals("positive_integer")) {
                    value = value.replaceAll("\\D+","");
                    // Compares against the untrimmed text, so trailing spaces alone also cause the
                    // text to be rewritten.
                    if (!editable.toString().equals(value)) {
                        // Update the text and move the cursor to the end of the line
                        valueLbl.setText(value);
                        valueLbl.setSelection(value.length());
                    }
                }

                // Without a bound field or a form, the edit stays only in the widget.
                FormField fld = getField();
                if (fld == null) return;

                Form2 form = fld.getForm();
                if (form == null) return;

                form.setFieldValue(fld.name, value);
            }
        });

        LayoutNode inputLayout = new LayoutNode(valueLbl);
        inputLayout.applyStyles("text-field");
        inputLayout.setMinHeight(DensityUtils.dpToPxInt(30));
        inputLayout.setMinWidth(DensityUtils.dpToPxInt(30));
        inputLayout.setFlex(1);
        valueContainer.appendChild(inputLayout);

        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean rebindEvents, boolean updateValue) {
        super.applyField(rebindEvents, updateValue);

        final FormField field = getField();
        if (field == null) return;

        captionLbl.setText(field.getNiceTitle());
        captionLbl.dirty();

        if (field instanceof StringField2) {
            StringField2 textField = (StringField2) field;
            valueLbl.setHint(textField.properties.get("hint"));
        }

        int inputType = InputType.TYPE_CLASS_TEXT;

        // The containsKey check keeps a missing key from reaching equals; only the exact string
        // "true" adds the password variation.
        if (field.properties.containsKey("secure") && field.properties.get("secure").equals("true")) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        // Keyboard values other than the four cases fall through the switch and leave the type
        // unchanged.
        if (field.properties.containsKey("keyboard")) {
            final String currentKeyboard = field.properties.get("keyboard");
            switch (currentKeyboard) {
                case "url":
                    inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                case "email":
                    inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case "numbers":
                    inputType |= InputType.TYPE_CLASS_NUMBER;
                    break;
                case "date":
                    inputType |= InputType.TYPE_DATETIME_VARIATION_DATE;
                    break;
            }
        }

        valueLbl.setInputType(inputType);

        // setText fires the watcher, so the field value is written back to the form trimmed, and
        // as digits only for positive_integer.
        if (updateValue) {
            valueLbl.setText(field.value);
        }

        // This only disables the input; nothing here enables it again for an unlocked field.
        if (field.locked) {
            valueLbl.setEnabled(false);
        }
    }
}
