/*
 * Builds one list row with the Yoga flex layout: a text column that takes the spare width and
 * shows a date, followed by a fixed 32dp icon label at the right. setData fills in the date text,
 * the icon glyph and the icon colour.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel iconLbl;

    public EventCell(Context context) {
        super(context);

        // The row places the text column and the icon side by side, centred vertically against
        // each other.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode textCont = new LayoutNode();
        contLo.appendChild(textCont);
        textCont.setFlexDirection(YogaFlexDirection.COLUMN);
        textCont.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 lets the text column take all the width the 32dp icon leaves free, which pushes
        // the icon to the right edge.
        textCont.setFlex(1);
        // The negative margin takes 2dp off the text column's space at both top and bottom.
        textCont.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textCont.appendChild(dateLbl);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);

        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // The -3dp right margin moves the icon slightly into the row's right padding, while the
        // 10dp left margin keeps it clear of the text.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
    }

    /**
     * Writes the date into the text column and sets the icon label's text; the colour is applied
     * to the label's underlying TextView.
     */
    public void setData(final String dateStr, final String nameStr, final String roleAndLocation, String icon, int color) {
        dateLbl.setText(dateStr);

        iconLbl.setText(icon);
        iconLbl.getTextView().setTextColor(color);


    }
}
