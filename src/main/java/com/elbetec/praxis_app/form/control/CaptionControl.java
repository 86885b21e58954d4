/*
 * Shows a field as a section heading: one flexing label on a transparent background, with more top
 * padding than the other controls. Its text is the resource looked up by the field name itself, in
 * capitals.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CaptionControl extends Control {

    private LayoutTextLabel captionLbl;

    public CaptionControl(Context cont) {
        super(cont);
    }

    @Override
    protected void createUI() {
        super.createUI();
        // Comes after super.createUI so it overrides the white background the base class sets.
        setBackgroundColor(Color.TRANSPARENT);
        YogaNode dadLay = getLayout();
        dadLay.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dadLay.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        dadLay.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        dadLay.setFlexDirection(YogaFlexDirection.ROW);
        dadLay.setAlignItems(YogaAlign.CENTER);


        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.darkColored");
        getLayout().appendChild(captionLbl);
        captionLbl.setFlex(1);

    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // TAG here is the one inherited from Control.
        Log.d(TAG, "setting text: " + this.field.name);
        // The field's caption is not used; a field named "general" would show the resource
        // "general" in capitals.
        captionLbl.setText(Res.getString(this.field.name).toUpperCase());
    }
}
