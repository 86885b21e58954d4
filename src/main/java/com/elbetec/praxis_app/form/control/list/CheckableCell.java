/*
 * Builds a list row with a name label that takes the free width and a fixed 32 by 32dp icon label
 * on the right. markActive shows or hides the icon to mark the row, and setName replaces the
 * displayed name.
 */
package com.elbetec.praxis_app.form.control.list;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CheckableCell extends CellWithMargin {
    private static final String TAG = "Ycell";

    public LayoutTextLabel iconLbl;
    public LayoutTextLabel nameLbl;

    public CheckableCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        nameLbl = new LayoutTextLabel(context);
        nameLbl.applyStyles("label.black");
        // With flex 1 the name takes all the width the icon leaves, which keeps the icon pinned to
        // the right edge.
        nameLbl.setFlex(1);
        contLo.appendChild(nameLbl);

        iconLbl = new LayoutTextLabel(context);
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        iconLbl.setText("\ue81d");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setHeight(DensityUtils.dpToPxInt(32));
        // Negative 5dp margins on the top, bottom and right let the 32dp icon reach 5dp past the
        // content edges.
        iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-5));
        contLo.appendChild(iconLbl);
    }

    public void markActive(Boolean active) {
        // active is unboxed here, so passing null throws a NullPointerException.
        if (active) iconLbl.show();
        else iconLbl.hide();
    }

    public void setName(String s) {
        nameLbl.setText(s);
        nameLbl.dirty();
    }
}
