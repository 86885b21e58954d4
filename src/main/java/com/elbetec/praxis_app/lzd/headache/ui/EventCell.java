/*
 * Builds a list row with date and duration labels stacked in a flexible column and an icon label
 * at the right. setData fills all three, passing the duration through a localized format string
 * and tinting the icon text.
 */
package com.elbetec.praxis_app.lzd.headache.ui;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class EventCell extends CellWithMargin {

    private LayoutTextLabel dateLbl;
    private LayoutTextLabel timeDurationLbl;
    private LayoutTextLabel iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);


        LayoutNode textCont = new LayoutNode();
        contLo.appendChild(textCont);
        textCont.setFlexDirection(YogaFlexDirection.COLUMN);
        textCont.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 lets the text column take all leftover width, which pins the 32dp icon to the
        // right edge. The -2dp vertical margin draws the two lines slightly outward.
        textCont.setFlex(1f);
        textCont.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.black");
        textCont.appendChild(dateLbl);

        timeDurationLbl = new LayoutTextLabel(getContext());
        timeDurationLbl.applyStyles("label.gray");
        textCont.appendChild(timeDurationLbl);

        iconLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));

    }

    /**
     * duration is inserted as the single argument of the lzd_headache_duration_label format. color
     * sets only the icon's text color, not its background.
     */
    public void setData(String date, String duration, String icon, int color) {
        dateLbl.setText(date);
        String txt = Res.formatString("lzd_headache_duration_label", new String[]{duration});
        timeDurationLbl.setText(txt);
        iconLbl.setText(icon);
        iconLbl.getTextView().setTextColor(color);
    }


}
