/*
 * Form control that lays out a RheumaFootView in a padded, centred column capped at 288dp wide.
 * setField gives the view the field's value set and mirrored flag and redraws it.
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

public class RheumaFootControl extends Control {
    /**
     * Created in createUI and used in setField, so createUI must come first.
     */
    private RheumaFootView hdv;
    
    public RheumaFootControl(Context context) {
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

        LayoutNode svgWrapper = new LayoutNode(getContext());
        layout.appendChild(svgWrapper);
        svgWrapper.setWidthPercent(100);
        svgWrapper.setMaxWidth(DensityUtils.dpToPxInt(288));
        
        hdv = new RheumaFootView(getContext());
        LayoutNode svgWrap = new LayoutNode(hdv);
        svgWrapper.appendChild(svgWrap);
        svgWrap.setWidthPercent(100);
        // Yoga's aspect ratio is width over height. At the 288dp cap the view is 288 / 0.7346939 ≈
        // 392dp tall.
        svgWrap.setAspectRatio(0.7346939F);
        
        
    }
    
    @Override
    public void setField(Field field) {
        super.setField(field);
        
        if (field instanceof RheumaFootField) {
            RheumaFootField hdf = (RheumaFootField) field;
            // values is shared by reference, so taps in the view change the field's set. mirrored
            // is copied by value and must be set again if the field's flag changes.
            hdv.values = hdf.values;
            hdv.mirrored = hdf.mirrored;
            hdv.invalidate();
        }
        
    }
    
}
