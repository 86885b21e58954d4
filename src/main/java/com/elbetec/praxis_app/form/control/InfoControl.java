/*
 * Shows a field's value as read-only text. createUI builds a transparent column holding one
 * stretched text label, and setField copies the field's value into that label. createUI must run
 * before setField, because setField writes to the label that createUI creates.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class InfoControl extends Control {

    public InfoControl(Context context) {
        super(context);
    }


    private LayoutTextLabel textView;

    @Override
    protected void createUI() {
        super.createUI();

        setBackgroundColor(Color.TRANSPARENT);

        LayoutNode node = getLayout();
        node.setFlexDirection(YogaFlexDirection.COLUMN);
        node.setAlignItems(YogaAlign.STRETCH);

        node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        textView = new LayoutTextLabel(getContext());
        node.appendChild(textView);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        // Only the value is shown here. The field's caption is never put on screen by this
        // control.
        textView.setText(field.value);
    }
}
