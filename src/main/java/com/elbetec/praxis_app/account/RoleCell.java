/*
 * Builds a list row with a name label that takes the remaining width and an icon label at its
 * right edge whose glyph and style show whether the row is checked.
 */
package com.elbetec.praxis_app.account;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class RoleCell extends CellWithMargin {

    private LayoutTextLabel nameLbl;
    private LayoutTextLabel iconLbl;

    public RoleCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);

        contLo.setAlignItems(YogaAlign.CENTER);

        nameLbl = new LayoutTextLabel(context);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        nameLbl.setFlex(1);

        iconLbl = new LayoutTextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // Negative margins let the 32 dp icon reach 5 dp past the content box above and below and
        // 10 dp past it on the right.
        iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setText("\ue835");

    }

    /**
     * isChecked must not be null, since unboxing it in the if throws NullPointerException; false
     * restores the glyph and style set in the constructor.
     */
    public void setChecked(Boolean isChecked) {
        if (isChecked) {
            iconLbl.setText("\ue834");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        } else {
            iconLbl.setText("\ue835");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        }
    }

    public void setText(String txt) {
        nameLbl.setText(txt);
        // Marks the label dirty so the next layout pass measures the new text.
        nameLbl.dirty();
    }
}
