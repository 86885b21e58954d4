/*
 * Renders a field as a tappable row with a flexing caption label and a fixed 24 dp icon label, and
 * opens an activity when tapped. The class name is StringHelper.ucfirst of the field name plus
 * "Activity". Only ChangePasswordActivity gets the full package prefix; any other name goes to
 * Class.forName as it is, so it must resolve without a package.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaNode;
import com.elbetec.praxis_app.form.field.ButtonField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ButtonControl extends Control {

    private LayoutTextLabel captionLbl;
    String TAG = "ButtonControl";

    public ButtonControl(Context cont) {
        super(cont);
    }

    @Override
    protected void createUI() {
        super.createUI();
        YogaNode dadLay = getLayout();
        dadLay.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dadLay.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        dadLay.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        dadLay.setFlexDirection(YogaFlexDirection.ROW);
        dadLay.setAlignItems(YogaAlign.CENTER);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label");
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        getLayout().appendChild(captionLbl);
        captionLbl.setFlex(1);

        LayoutTextLabel iconLbl = new LayoutTextLabel(getContext());
        iconLbl.applyStyles("label.icon.gray");
        getLayout().appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        // The negative right margin lets the icon reach 8 dp into the row's right padding.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
        iconLbl.setText("\ue315");

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click, click, click");
                // Clicks before setField, or on a field that is not a ButtonField, do nothing.
                if (field != null && field instanceof ButtonField) {
                    String className = StringHelper.ucfirst(((ButtonField)field).name) + "Activity";
                    if (className.equals("ChangePasswordActivity")) {
                        className = "com.elbetec.praxis_app.account.activities." + className;
                    }
                    Log.d(TAG, "Name: " + className);
                    try {
                        // A missing class or a context that is not an Activity lands in the catch
                        // and is only logged; request code 1 goes back to that activity's result
                        // handling.
                        Class act = Class.forName(className);
                        Intent intent = new Intent(getContext(), act);
                        ((Activity)getContext()).startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }
        });

    }


    @Override
    public void setField(Field field) {
        super.setField(field);
        // The text is the resource "nform_" plus the field name; captionLbl must exist already, so
        // createUI has to have run.
        captionLbl.setText(Res.getString("nform_" + this.field.name));
    }
}
