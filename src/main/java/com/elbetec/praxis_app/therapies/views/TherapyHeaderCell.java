/*
 * A header row with an optional icon, a column holding the therapy name and an optional patient
 * line, and an optional arrow. setIconsState shows or hides the icon and the arrow, setTexts fills
 * the labels, and calcSize sets the row height from the measured content.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TherapyHeaderCell extends CellWithMargin {

    private LayoutTextLabel iconLbl;
    private LayoutTextLabel nameLbl;
    private LayoutTextLabel patientLbl;
    private LayoutTextLabel arrowLbl;


    public TherapyHeaderCell(Context context){
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // A 20dp top margin sets the header apart from the rows above it.
        contLo.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(20));

        iconLbl = new LayoutTextLabel(getContext());
        iconLbl.applyStyles("label.icon.colored");
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-2));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        iconLbl.setText("\uE88F");

        LayoutNode nameCont = new LayoutNode();
        nameCont.setFlex(1);
        nameCont.setFlexDirection(YogaFlexDirection.COLUMN);
        nameCont.setAlignItems(YogaAlign.STRETCH);
        contLo.appendChild(nameCont);

        nameLbl = new LayoutTextLabel(getContext());
        nameLbl.applyStyles("label.header2.black");
        nameCont.appendChild(nameLbl);

        patientLbl = new LayoutTextLabel(getContext());
        patientLbl.applyStyles("label.gray");
        nameCont.appendChild(patientLbl);

        arrowLbl = new LayoutTextLabel(getContext());
        arrowLbl.applyStyles("label.icon.gray");
        contLo.appendChild(arrowLbl);
        arrowLbl.setWidth(DensityUtils.dpToPxInt(24));
        arrowLbl.setHeight(DensityUtils.dpToPxInt(24));
        // A negative 8dp right margin pulls the arrow toward the cell edge.
        arrowLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
        arrowLbl.setText("\uE315");

    }

    /**
     * Under Yoga, NONE removes a node from layout entirely, so hiding the icon or the arrow gives
     * the name column that width; FLEX brings the node back.
     */
    public void setIconsState(boolean showIcon, boolean showArrow) {
        if(showIcon) iconLbl.setDisplay(YogaDisplay.FLEX);
        else iconLbl.setDisplay(YogaDisplay.NONE);

        if(showArrow) arrowLbl.setDisplay(YogaDisplay.FLEX);
        else arrowLbl.setDisplay(YogaDisplay.NONE);
    }

    public void setTexts(String therapyName, String patientName) {
        nameLbl.setText(therapyName);
        nameLbl.dirty();

        // Only null hides the patient line; an empty string still shows an empty label.
        if(patientName != null) {
            patientLbl.setText(patientName);
            patientLbl.dirty();
            patientLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            patientLbl.setDisplay(YogaDisplay.NONE);
        }
    }


    @Override
    public void calcSize(int width){
        rootLo.calculateLayout(width, DensityUtils.dpToPxInt(0x0A));
        rootLo.applyWithHeight((int)contLo.getLayoutHeight()+DensityUtils.dpToPxInt(0x28));
    }
}
