/*
 * A detail cell that stacks a gray date above a large caption in a column with 20dp vertical
 * padding, both filled by setTexts.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TherapyMessageDetailCell extends CellWithMargin {

    private LayoutTextLabel captionLbl;
    private LayoutTextLabel dateLbl;

    public TherapyMessageDetailCell(Context context){
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);
        contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.gray");
        contLo.appendChild(dateLbl);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.applyStyles("label.header1.black");
        contLo.appendChild(captionLbl);

    }

    /**
     * The caption is flagged dirty after the change so the layout measures it again.
     */
    public void setTexts(String date, String caption) {
        dateLbl.setText(date);
        captionLbl.setText(caption);
        captionLbl.dirty();
    }
}
