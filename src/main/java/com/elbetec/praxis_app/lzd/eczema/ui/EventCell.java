/*
 * A list cell that shows a date above a form name in a column, with a small square label to their
 * right. The constructor builds the layout tree once, and setData fills the three labels each time
 * the cell is bound, looking up the form name from a string resource key.
 */
package com.elbetec.praxis_app.lzd.eczema.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {
    private LayoutTextLabel formName;
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode linear_container = new LayoutNode();
        contLo.appendChild(linear_container);

        linear_container.setFlexDirection(YogaFlexDirection.COLUMN);
        linear_container.setAlignItems(YogaAlign.STRETCH);
        linear_container.setFlex(1);
        // The negative vertical margin trims 2dp from above and below the column, so the two text
        // lines sit closer to the cell's top and bottom.
        linear_container.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        linear_container.appendChild(dateLbl);

        formName = new LayoutTextLabel(getContext());
        formName.applyStyles("label.gray");
        linear_container.appendChild(formName);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // The negative right margin lets the label reach 3dp further right than the content
        // container's edge.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        // This later width of 26dp replaces the 32dp set above, so together with the height the
        // label is a 26x26dp square.
        iconLbl.setWidth(DensityUtils.dpToPxInt(26));
        iconLbl.setHeight(DensityUtils.dpToPxInt(26));
        iconLbl.getTextView().setGravity(Gravity.CENTER);
    }

    public void setData(String date,
                        String formkey,
                        String icon,
                        int color) {
        dateLbl.setText(date);

        String form = Res.getString(formkey);
        formName.setText(form);

        iconLbl.setText(icon);
        // The text is forced to white so the glyph stays readable on whatever background color the
        // caller passes in.
        iconLbl.getTextView().setTextColor(Color.WHITE);
        iconLbl.view.setBackgroundColor(color);
        iconLbl.applyStyles("rounded.btn.textbold");
    }
}
