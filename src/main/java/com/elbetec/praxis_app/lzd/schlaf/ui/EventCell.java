/*
 * Builds a list cell with the date and a time line stacked on the left and a fixed-width coloured
 * icon on the right; setData fills all three and tints the icon.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {
    private LayoutTextLabel iconLbl, dateLbl, timeLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutNode dayLo = new LayoutNode();
        LayoutNode dayCont = dayLo;
        contLo.appendChild(dayLo);

        dayCont.setFlexDirection(YogaFlexDirection.COLUMN);
        dayCont.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 lets the text column take all the width that the 32dp icon leaves over.
        dayCont.setFlex(1);
        dayCont.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        dayCont.appendChild(dateLbl);

        timeLbl = new LayoutTextLabel(getContext());
        timeLbl.applyStyles("label.gray");
        dayCont.appendChild(timeLbl);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        // These margins give the icon 10dp of space from the text and pull it 3dp towards the
        // right edge.
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
    }

    public void setData(String date, String time, String icon, int color) {
        Log.d("EventCell","Im setData");
        dateLbl.setText(date);
        timeLbl.setText(time);
        iconLbl.setText(icon);
        // Only the icon is tinted; the date and time keep the colours of their styles.
        iconLbl.getTextView().setTextColor(color);
    }
}
