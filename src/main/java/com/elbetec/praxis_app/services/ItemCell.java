/*
 * Builds one list row in a flex layout: an icon, a column of patient, name and date labels, a sync
 * icon and an arrow. The constructor creates and styles every label, then hides arrow, date,
 * patient and sync, so a fresh row shows only icon and name. Each setter changes the text or
 * visibility of one label; setAlarm and setArrow both drive the same arrow label.
 */
package com.elbetec.praxis_app.services;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ItemCell extends CellWithMargin {
    private LayoutTextLabel iconLbl;
    private LayoutTextLabel nameLbl;
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel arrowLbl;
    private LayoutTextLabel syncLbl;
    private LayoutTextLabel patientLbl;
    private Boolean hasArrow = false;

    public ItemCell(Context c) {
        super(c);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // create and add icon label
        iconLbl = new LayoutTextLabel(c);
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        // The negative left margin pulls the icon 3 dp to the left, beyond the container's edge.
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));

        // lo text
        LayoutNode nameLo = new LayoutNode();
        contLo.appendChild(nameLo);
        // Flex 1 lets the text column take all width left by the fixed-size icon, sync and arrow
        // labels, which pushes those labels to the right edge.
        nameLo.setFlex(1);
        nameLo.setFlexDirection(YogaFlexDirection.COLUMN);
        nameLo.setAlignItems(YogaAlign.STRETCH);

        // Append order fixes the vertical order: patient above name above date.
        patientLbl = new LayoutTextLabel(c);
        nameLo.appendChild(patientLbl);
        patientLbl.applyStyles("label.date");

        // create and add title label
        nameLbl = new LayoutTextLabel(c);
        nameLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        // create and add date label
        dateLbl = new LayoutTextLabel(c);
        nameLo.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        syncLbl = new LayoutTextLabel(c);
        contLo.appendChild(syncLbl);
        syncLbl.setWidth(DensityUtils.dpToPxInt(32));
        syncLbl.setHeight(DensityUtils.dpToPxInt(32));
        syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
        syncLbl.setText("\uE86A");
        // Stays hidden until setConnected(true).
        syncLbl.setDisplay(YogaDisplay.NONE);
        syncLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        // add arrow
        arrowLbl = new LayoutTextLabel(c);
        contLo.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.bigIcon.grayColored");
        arrowLbl.setText("\uE315");
        arrowLbl.setWidth(DensityUtils.dpToPxInt(32));
        arrowLbl.setHeight(DensityUtils.dpToPxInt(32));
        // Negative margins let the 32 dp arrow overlap its surroundings, so it takes less room in
        // the row than its size.
        arrowLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        arrowLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-15));
        arrowLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-8));

        // The empty strings run the hiding branches of setDate and setPatientName.
        setArrow(false);
        setDate("");
        setPatientName("");
    }

    /**
     * Reuses the arrow label: true restyles it and swaps its glyph, so a later setArrow(true) only
     * shows it and keeps the alarm glyph; false hides it just as setArrow(false) does.
     */
    public void setAlarm(Boolean alarm) {
        if(alarm) {
            arrowLbl.applyStyles("label.bigIcon.grayColored.iconMaterial.redIcon");
            arrowLbl.setText("\uE002");
            arrowLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            arrowLbl.setDisplay(YogaDisplay.NONE);
        }
    }

    public void setArrow(Boolean a) {
        // Only records the value; the label's text and style are left as set before.
        hasArrow = a;

        if(a) {
            arrowLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            arrowLbl.setDisplay(YogaDisplay.NONE);
        }

        arrowLbl.dirty();
    }

    /**
     * Only visibility changes; the glyph was set in the constructor.
     */
    public void setConnected(Boolean connected) {
        if(connected) {
            syncLbl.setDisplay(YogaDisplay.FLEX);
        }
        else {
            syncLbl.setDisplay(YogaDisplay.NONE);
        }
    }

    public void setDate(String date) {
        // An empty string hides the label so it takes no room in the text column; null throws at
        // equals.
        dateLbl.setText(date);
        if(date.equals("")) {
            dateLbl.setDisplay(YogaDisplay.NONE);
        }
        else {
            dateLbl.setDisplay(YogaDisplay.FLEX);
        }
        dateLbl.dirty();
    }

    public void setIcon(String icon) {
        iconLbl.setText(icon);
    }

    public void setPatientName(String patient) {
        // Same empty-string rule as setDate, for the line above the name.
        patientLbl.setText(patient);
        if(patient.equals("")) {
            patientLbl.setDisplay(YogaDisplay.NONE);
        }
        else {
            patientLbl.setDisplay(YogaDisplay.FLEX);
        }
        patientLbl.dirty();
    }

    public void setText(String text) {
        nameLbl.setText(text);
        nameLbl.dirty();
    }
}
