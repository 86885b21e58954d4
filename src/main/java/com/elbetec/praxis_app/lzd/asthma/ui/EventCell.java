/*
 * A list cell that shows one event as a row: a flexible column with a heading and a gray detail
 * line, a right-aligned value in a 100dp slot, and a colored 32dp icon glyph. The constructor
 * builds the labels once inside the container node supplied by the parent cell class, and setData
 * only refills their text and icon color.
 */
package com.elbetec.praxis_app.lzd.asthma.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {

    private LayoutTextLabel dateLbl;
    private LayoutTextLabel timeValueLbl;
    private LayoutTextLabel valueLbl;
    private LayoutTextLabel iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);


        LayoutNode contLo2 = new LayoutNode();
        contLo.appendChild(contLo2);
        contLo2.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo2.setAlignItems(YogaAlign.STRETCH);
        contLo2.setFlex(1.f);
        // A -2dp vertical margin lets the text column extend 2dp past the container at top and
        // bottom.
        contLo2.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        contLo2.appendChild(dateLbl);


        timeValueLbl = new LayoutTextLabel(getContext());
        timeValueLbl.applyStyles("label.gray");
        contLo2.appendChild(timeValueLbl);

        valueLbl = new LayoutTextLabel(getContext());
        valueLbl.applyStyles("label.black.rightAligned");
        contLo.appendChild(valueLbl);
        // The fixed width keeps the values of different rows ending on the same edge, whatever the
        // length of the text beside them.
        valueLbl.setWidth(DensityUtils.dpToPxInt(100));

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));

    }

    /**
     * The detail line joins txt1 and txt2 with ", ", so "08:15" and "morning" give "08:15,
     * morning". iconColor must be a string that Color.parseColor accepts, such as "#RRGGBB" or
     * "#AARRGGBB"; otherwise it throws IllegalArgumentException.
     */
    public void setData(String cat, String txt1, String txt2, String valueStr, String iconStr, String iconColor) {

        dateLbl.setText(cat);
        timeValueLbl.setText(txt1 + ", " + txt2);
        valueLbl.setText(valueStr);
        iconLbl.setText(iconStr);

        iconLbl.getTextView().setTextColor(Color.parseColor(iconColor));
    }
}
