/*
 * One selectable ladder step. A 24dp centred label showing the option key sits above a 4dp
 * full-width bar, and setActive swaps the styles of both to show selection.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.view.Gravity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class RadioLadderViewRow extends YButton1 {
    public String key;
    public String val;

    private final LayoutTextLabel iconLbl;
    private final LayoutNode ladderStep;

    public RadioLadderViewRow(final String k, final String val, Context c) {
        super(c);

        this.key = k;
        this.val = val;

        // Children are stacked and centred; the 10dp bottom padding puts space between one step
        // and the next.
        this.setFlexDirection(YogaFlexDirection.COLUMN);
        this.setAlignItems(YogaAlign.CENTER);
        this.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(2));
        this.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));


        // Label
        iconLbl = new LayoutTextLabel(c);
        // The label shows the key, not val, so the stored key is exactly what the user sees.
        iconLbl.setText(this.key);
        iconLbl.applyStyles("ladder-indicator");
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.getTextView().setGravity(Gravity.CENTER);
        this.appendChild(iconLbl);

        // Ladder step
        ladderStep = new LayoutNode(c);
        ladderStep.setHeight(DensityUtils.dpToPxInt(4));
        ladderStep.setWidthPercent(100);
        ladderStep.applyStyles(".lightGrayBackground");
        this.appendChild(ladderStep);
    }

    /**
     * Switches the indicator and the bar together. Passing false puts back the same styles the
     * constructor set, so an inactive row looks like a new one.
     */
    public void setActive(boolean b){
        if (b){
            iconLbl.applyStyles("ladder-indicator.active");

            ladderStep.applyStyles(".darkBar");
        }else{
            iconLbl.applyStyles("ladder-indicator");
            ladderStep.applyStyles(".lightGrayBackground");
        }
    }
}
