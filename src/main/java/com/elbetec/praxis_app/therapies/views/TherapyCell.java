/*
 * A list row for one therapy: a colored icon, a column holding the therapy name above the patient
 * name, and a gray arrow pinned to the right edge. setTherapy fills the two labels, or for a null
 * therapy shows placeholder texts from Res and hides the arrow.
 */
package com.elbetec.praxis_app.therapies.views;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.therapies.models.Therapy;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class TherapyCell extends CellWithMargin {

    private LayoutTextLabel arrowLbl;
    private LayoutTextLabel lblTherapieName;
    private LayoutTextLabel lblPatientName;

    public TherapyCell(Context context){
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        LayoutTextLabel iconLbl = new LayoutTextLabel(getContext());
        iconLbl.applyStyles("label.icon.colored");
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        // A 24dp square icon, pulled 2dp left by the negative margin, with 10dp of space before
        // the text.
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-2));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        iconLbl.setText("\uE855");

        LayoutNode textContainer = new LayoutNode();
        contLo.appendChild(textContainer);
        textContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        textContainer.setAlignContent(YogaAlign.STRETCH);
        // Flex 1 makes the text column take all the width the icon leaves.
        textContainer.setFlex(1);

        lblTherapieName = new LayoutTextLabel(context);
        textContainer.appendChild(lblTherapieName);
        lblTherapieName.applyStyles("label.header2");

        lblPatientName = new LayoutTextLabel(context);
        textContainer.appendChild(lblPatientName);
        lblPatientName.applyStyles("label.birthday");

        arrowLbl = new LayoutTextLabel(getContext());
        contLo.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.icon.gray");
        // Absolute positioning takes the arrow out of the row's flex flow, so it sits at the right
        // edge without taking width from the text column.
        arrowLbl.setPositionType(YogaPositionType.ABSOLUTE);
        arrowLbl.setPosition(YogaEdge.RIGHT, 0);
        arrowLbl.setWidth(DensityUtils.dpToPxInt(24));
        arrowLbl.setHeight(DensityUtils.dpToPxInt(24));
        arrowLbl.setText("\uE315");

    }


    /**
     * For null, both labels get resource strings and the arrow is hidden.
     */
    public void setTherapy(Therapy therapy) {
        if(therapy == null){
            lblTherapieName.setText(Res.getString("therapy_no_items"));
            lblPatientName.setText(Res.getString("therapy_contact_doctor"));
            arrowLbl.hide();
        }
        else {
            lblTherapieName.setText(therapy.getName());
            // The patient comes from Therapy.getPatient, which falls back to the account's default
            // patient when the child is not found.
            lblPatientName.setText(therapy.getPatient().getFullName());
        }
    }
}
