/*
 * Builds a caption-less, multi-line text area at least 120dp tall, with its text anchored at the
 * top. Each edit stores the trimmed text in the bound field. Unlike the single-line control, it
 * sends no change notification. setField fills in the hint and the current value.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class TextControl extends Control {

    private EditText valueET;

    public TextControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        // The control itself is offered focus before the EditText inside it, so focus does not go
        // straight into the text area.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        LayoutNode this_lo = getLayout();

        this_lo.setFlexDirection(YogaFlexDirection.COLUMN);
        this_lo.setAlignItems(YogaAlign.STRETCH);
        this_lo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        this_lo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));

        valueET = new EditText(getContext());
        valueET.setId(R.id.autofill_edit_id);
        // The multi-line flag lets the Enter key insert line breaks instead of ending the input.
        valueET.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        valueET.setFocusableInTouchMode(true);
        valueET.setFocusable(true);
        valueET.setNextFocusUpId(R.id.autofill_edit_id);
        valueET.setNextFocusLeftId(valueET.getId());

        LayoutNode valueET_lo = new LayoutNode(valueET);
        valueET_lo.applyStyles("text-field");
        // With TOP gravity the text starts at the top of the tall box instead of sitting in the
        // vertical centre.
        valueET.setGravity(Gravity.TOP);
        this_lo.appendChild(valueET_lo);
        valueET_lo.setMinHeight(DensityUtils.dpToPxInt(120));

        valueET.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (field != null) {
                    // Leading and trailing whitespace, including blank lines, is stripped before
                    // the value is stored.
                    field.value = s.toString().trim();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    @Override
    public void setField(Field val) {
        super.setField(val);

        valueET.setHint(val.getPlaceholder());
        // This setText also fires the watcher, so the field's value is rewritten in trimmed form.
        valueET.setText(val.value);
    }
}
