/*
 * Form control that shows the HomoDotsView body diagram under a row of two text labels, inside a
 * centred column with padding. createUI builds the node tree and creates the view, and setField
 * later hands the view the field's value set and redraws it.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class HomoDotsControl extends Control {
    
    /**
     * Created in createUI and used in setField without a null check, so createUI has to run before
     * setField.
     */
    private HomoDotsView hdv;
    
    public HomoDotsControl(Context context) {
        super(context);
    }
    
    @Override
    protected void createUI() {
        
        super.createUI();
        LayoutNode layout = getLayout();
        
        layout.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        layout.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.CENTER);

        // The label row is 20dp tall and, like the drawing below it, capped at 280dp wide, which
        // keeps the two aligned. "rechts" fills 0–45dp, and "links" begins after its 200dp left
        // margin at 245dp and ends at 245+35 = 280dp.
        LayoutNode labelsWrapper = new LayoutNode(getContext());
        layout.appendChild(labelsWrapper);
        labelsWrapper.setFlexDirection(YogaFlexDirection.ROW);
        labelsWrapper.setHeight(DensityUtils.dpToPxInt(20));
        labelsWrapper.setWidthPercent(100);
        labelsWrapper.setMaxWidth(DensityUtils.dpToPxInt(280));

        LayoutTextLabel right = new LayoutTextLabel(getContext());
        labelsWrapper.appendChild(right);
        right.setText("rechts");
        right.setWidth(DensityUtils.dpToPxInt(45));
        right.applyStyles("label.colored");

        LayoutTextLabel left = new LayoutTextLabel(getContext());
        labelsWrapper.appendChild(left);
        left.setText("links");
        left.setWidth(DensityUtils.dpToPxInt(35));
        left.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(200));
        left.applyStyles("label.colored");

        LayoutNode svgWrapper = new LayoutNode(getContext());
        layout.appendChild(svgWrapper);
        svgWrapper.setWidthPercent(100);
        svgWrapper.setMaxWidth(DensityUtils.dpToPxInt(280));
        
        hdv = new HomoDotsView(getContext());
        LayoutNode svgWrap = new LayoutNode(hdv);
        svgWrapper.appendChild(svgWrap);
        svgWrap.setWidthPercent(100);
        // Yoga's aspect ratio is width over height, so the height follows from the width. At 280dp
        // wide the view is about 280 / 0.6102088 ≈ 459dp tall.
        svgWrap.setAspectRatio(0.6102088F);
        
        
    }
    
    @Override
    public void setField(Field field) {
        super.setField(field);
        
        if (field instanceof HomoDotsField) {
            HomoDotsField hdf = (HomoDotsField) field;
            // The set reference is assigned, not copied, so toggles made on the view change the
            // field's own set object.
            hdv.values = hdf.values;
            hdv.invalidate();
        }
        
    }
    
}
