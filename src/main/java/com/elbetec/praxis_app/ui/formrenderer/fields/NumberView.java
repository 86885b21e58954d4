/*
 * Renders a captioned numeric text input whose contents are written to the form on every edit. The
 * constructor builds a row with the caption and a flexible input column, and attaches a watcher
 * that stores the trimmed text as the field's value. applyField sets the caption and hint, loads
 * the stored value when enableOnEvents is true, and disables input for locked fields.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class NumberView extends FieldView {
    private static final String TAG = "NumberView:";
    private LayoutTextLabel captionLbl;
    private EditText valueLbl;
    public NumberView(FormField f, Context context) {
        super(f, context);
        Log.d(TAG, "draw NumberField");

        LayoutNode row1 = new LayoutNode(context);
        row1.view.setBackgroundColor(Color.WHITE);
        row1.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        row1.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        row1.setFlexDirection(YogaFlexDirection.ROW);
        row1.setAlignItems(YogaAlign.CENTER);
        appendChild(row1);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.setMinWidth(DensityUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        row1.appendChild(captionLbl);
        LayoutNode valueColumn = new LayoutNode();
        valueColumn.setFlex(1);
        valueColumn.setFlexDirection(YogaFlexDirection.COLUMN);
        row1.appendChild(valueColumn);

        valueLbl = new EditText(context);
        valueLbl.setId(R.id.text_input);
        // State saving is off, so Android does not restore text into this EditText by its id; the
        // text comes only from applyField.
        valueLbl.setSaveEnabled(false);
        // A plain number class without signed or decimal flags, which asks the keyboard for digits
        // only.
        valueLbl.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // Focus moves up or left go to the view with the text_input id, which this input carries
        // itself.
        valueLbl.setNextFocusUpId(R.id.text_input);
        valueLbl.setNextFocusLeftId(R.id.text_input);
        valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueLbl.setPadding(0, 0, 0, 0);
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String newValue = editable.toString().trim();

                FormField f = getField();
                if (f != null) {
                    Form2 fm = f.getForm();
                    if (fm != null) {
                        fm.setFieldValue(f.name, newValue);
                    }
                }
            }
        });
        LayoutNode inputNode = new LayoutNode(valueLbl);
        inputNode.applyStyles("text-field");
        inputNode.setMinHeight(DensityUtils.dpToPxInt(30));
        inputNode.setFlex(1);
        valueColumn.appendChild(inputNode);

        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean force, boolean enableOnEvents) {
        super.applyField(force, enableOnEvents);
        FormField f = getField();
        if (f != null) {
            captionLbl.setText(f.title);
            captionLbl.dirty();
            if (f.properties.containsKey("hint")) {
                valueLbl.setHint(f.properties.get("hint"));
            }
            if (enableOnEvents) {
                Log.wtf(TAG, "setting text to edittext");
                // setText fires the watcher, so the loaded value is written straight back to the
                // form, trimmed.
                valueLbl.setText(f.value);
            }
            // Locked fields are disabled here, and this method never enables them again.
            if (f.locked) {
                valueLbl.setEnabled(false);
            }
        }
    }

}
