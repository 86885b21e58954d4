/*
 * Builds a list row with a name label that stretches and a fixed 32dp icon label at its right end.
 * The icon starts out showing the check glyph. setChecked swaps that glyph in or out, and setText
 * replaces the name and flags the label for re-layout.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CalendarCell extends CellWithMargin
{
    private LayoutTextLabel nameLbl, iconLbl;

    public CalendarCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        nameLbl = new LayoutTextLabel(context);
        contLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");
        // Flex 1 lets the name take all remaining width, which keeps the icon pinned to the right
        // edge.
        nameLbl.setFlex(1);

        iconLbl = new LayoutTextLabel(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setHeight(DensityUtils.dpToPxInt(32));
        // The negative vertical margin keeps the 32dp icon from making the row taller. The right
        // and left margins shift the icon outward while keeping a 10dp gap to the name.
        iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        iconLbl.setText("\ue81d");
    }

    public void setChecked(Boolean isChecked) {
        // Unchecked clears the text but keeps the label's 32dp size, so the name width does not
        // change.
        if (isChecked) {
            iconLbl.setText("\ue81d");
        } else {
            iconLbl.setText("");
        }
    }

    public void setText(String text) {
        nameLbl.setText(text);
        // A new text can change the label's measured size, so the node is marked for
        // re-measurement.
        nameLbl.dirty();
    }
}
