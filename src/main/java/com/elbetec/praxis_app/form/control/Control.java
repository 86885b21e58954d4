/*
 * Base for the form controls: a white column with stretched children and a small bottom margin.
 * createUI runs from onAttachToLayout, so subclasses create their labels only on attach, call
 * super.createUI first and then restyle; setField stores the field, and subclasses call super
 * before writing to those labels.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutHostView;

public class Control extends LayoutHostView {

    final static protected String TAG = "Form.Control";

    public Field field;

    public Control(Context cont) {
        super(cont);
    }

    @Override
    public void onAttachToLayout() {
        createUI();
    }

    protected void createUI() {
        setBackgroundColor(Color.WHITE);

        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.STRETCH);
        layout.setMargin(YogaEdge.BOTTOM, DensityUtils.getYdpiScale());

        setClipChildren(false);

    }

    public void setField(Field field) {
        this.field = field;
    }
}
