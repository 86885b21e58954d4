/*
 * Shows a non-input row with a centered heading on a transparent background, its text looked up
 * from resources by the field's name. createUI builds the label and setField fills it, so setField
 * depends on createUI having run first.
 */
package com.elbetec.praxis_app.form.whitefields;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CaptionControl extends WhiteControl {

    private LayoutTextLabel captionLbl;

    public CaptionControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        setBackgroundColor(Color.TRANSPARENT);
        YogaNode layout = getLayout();
        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        layout.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        // The padding is uneven: 20dp above and 10dp below, with 16dp on both sides.
        layout.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));

        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.darkColored");
        getLayout().appendChild(captionLbl);
        // Flex 1 lets the label take the row's full width, so the centered text sits in the middle
        // of the row.
        captionLbl.setFlex(1);
        captionLbl.setAlignContent(YogaAlign.CENTER);
        captionLbl.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        Log.d("Form.Control", "setting text: " + this.field.name);
        // Unlike Field.getCaption, this uses the raw field name as the resource key, with no
        // "nform_" prefix.
        captionLbl.setText(Res.getString(this.field.name));
    }
}
