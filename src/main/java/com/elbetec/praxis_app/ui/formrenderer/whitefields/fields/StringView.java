/*
 * Shows a string form field as an EditText inside a styled frame and keeps it in step with the
 * form both ways. applyField pushes the hint, keyboard type and, on a value change, the value into
 * the editor. A TextWatcher writes each edit, trimmed, back through the form under the field's
 * name. The watcher is detached while applyField updates the editor, so text set from the model is
 * not echoed back as user input.
 */
package com.elbetec.praxis_app.ui.formrenderer.whitefields.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

/******************************************
 * View class for string fields in form
 */
public class StringView extends FieldView {

    private final EditText valueLbl;

    private final TextWatcher textChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed before storing, so typing "ab " stores "ab" while the editor still shows the
            // trailing space.
            String newText = s.toString().trim();
            FormField field = getField();
            if(field != null){
                Form2 form = field.getForm();
                if(form != null)
                    form.setFieldValue(field.name, newText);
            }
        }
    };

    public StringView(FormField field, Context context) {
        super(field,context);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(6));
        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));

        applyStyles( "text-field-frame");
        valueLbl=new EditText(getContext());
        valueLbl.setId(R.id.textField_principal);

        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // Up and left focus moves point at the editor itself, keeping focus in the field for those
        // directions.
        valueLbl.setNextFocusUpId(R.id.textField_principal);
        valueLbl.setNextFocusLeftId(R.id.textField_principal);
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);
        LayoutNode sub = new LayoutNode(valueLbl);
        sub.applyStyles("text-field");
        sub.setMinHeight(DensityUtils.dpToPxInt(30));
        appendChild(sub);
    }


    @Override
    public void applyField( boolean layoutChanged, boolean valueChanged) {
        super.applyField(layoutChanged, valueChanged);
        // Removed first so the setText below does not fire afterTextChanged and write the model's
        // own value back to the form.
        valueLbl.removeTextChangedListener(textChangeListener);
        FormField field = getField();
        if(field != null) {
            valueLbl.setHint(field.getNiceHint());
            int inputType = InputType.TYPE_CLASS_TEXT;
            // Only the exact string "true" enables the password variation; any other value leaves
            // plain text input.
            if (field.properties.containsKey("secure") && field.properties.get("secure").equals("true"))
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Flags are ORed onto TYPE_CLASS_TEXT, and an unknown keyboard value adds nothing;
            // e.g. keyboard=url on a non-secure field gives TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_URI.
            if (field.properties.containsKey("keyboard")) {
                switch (field.properties.get("keyboard")) {
                    case "numbers":
                        inputType |= InputType.TYPE_CLASS_NUMBER;
                        break;

                    case "email":
                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        break;
                    case "url":
                        inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                        break;
                }
            }

            valueLbl.setInputType(inputType);
            if (valueChanged) {
                valueLbl.setText(field.value);
            }
        }

        // Re-attached even when the field is null; the watcher then finds no field and stores
        // nothing.
        valueLbl.addTextChangedListener(textChangeListener);
    }
}
