/*
 * A list row for one message: a gray date above a bold message in a flexible column, followed by a
 * fixed 24dp gray arrow with a negative 8dp right margin. setTexts fills both labels.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TherapyMessageCell extends CellWithMargin {

    private LayoutTextLabel messageLbl;
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel arrowLbl;

    public TherapyMessageCell(Context context){
        super(context);


        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // Flex 1 makes the text column fill the width the arrow leaves.
        LayoutNode nameCont = new LayoutNode();
        nameCont.setFlex(1);
        nameCont.setFlexDirection(YogaFlexDirection.COLUMN);
        nameCont.setAlignItems(YogaAlign.STRETCH);
        contLo.appendChild(nameCont);

        dateLbl = new LayoutTextLabel(getContext());
        dateLbl.applyStyles("label.gray");
        nameCont.appendChild(dateLbl);

        messageLbl = new LayoutTextLabel(getContext());
        messageLbl.applyStyles("label.header2.black");
        nameCont.appendChild(messageLbl);

        LayoutTextLabel arrowLbl = new LayoutTextLabel(getContext());
        arrowLbl.applyStyles("label.icon.gray");
        contLo.appendChild(arrowLbl);
        arrowLbl.setWidth(DensityUtils.dpToPxInt(24));
        arrowLbl.setHeight(DensityUtils.dpToPxInt(24));
        arrowLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
        arrowLbl.setText("\uE315");
    }

    /**
     * After the text changes, the message label is flagged dirty so the next layout pass measures
     * it again.
     */
    public void setTexts(String date, String message) {
        dateLbl.setText(date);
        messageLbl.setText(message);
        messageLbl.dirty();
    }
}
