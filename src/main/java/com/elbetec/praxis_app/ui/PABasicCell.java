/*
 * A white list row that shows, from left to right, an optional icon, a column of up to three text
 * lines (patient, name, date), an optional sync glyph, and an arrow slot. The arrow slot doubles
 * as an alarm marker. Each setter changes one element and toggles its Yoga display between FLEX
 * and NONE, so hidden parts take up no space in the row. A new cell starts with the icon, sync
 * glyph, arrow, date and patient line hidden, and only the name line visible.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class PABasicCell extends BasicCell {

    private final LayoutTextLabel iconLbl;
    private final LayoutTextLabel patientLbl;
    private final LayoutTextLabel nameLbl;
    private final LayoutTextLabel dateLbl;
    private final LayoutTextLabel arrowLbl;
    private final LayoutTextLabel syncLbl;

    /**
     * Records the last value passed to setArrow; setAlarm does not update it.
     */
    public boolean hasArrow = false;

    public PABasicCell(Context context) {
        super(context);

        cont.view.setBackgroundColor(Color.WHITE);
        cont.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        cont.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        cont.setMinHeight(DensityUtils.dpToPxInt(44));
        cont.setFlexDirection(YogaFlexDirection.ROW);
        cont.setAlignItems(YogaAlign.CENTER);

        iconLbl = new LayoutTextLabel(context);
        cont.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        // The negative left margin pulls the 24dp icon 3dp into the row's 16dp horizontal padding.
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));
        iconLbl.setDisplay(YogaDisplay.NONE);

        LayoutNode labelsCont = new LayoutNode();
        cont.appendChild(labelsCont);
        // flex 1 lets the text column take all the width the fixed-size icon and glyph labels
        // leave free.
        labelsCont.setFlex(1);
        labelsCont.setFlexDirection(YogaFlexDirection.COLUMN);
        labelsCont.setAlignItems(YogaAlign.STRETCH);

        patientLbl = new LayoutTextLabel(context);
        labelsCont.appendChild(patientLbl);
        patientLbl.applyStyles("label.date");

        nameLbl = new LayoutTextLabel(context);
        labelsCont.appendChild(nameLbl);
        nameLbl.applyStyles("label.black");

        dateLbl = new LayoutTextLabel(context);
        labelsCont.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        syncLbl = new LayoutTextLabel(context);
        cont.appendChild(syncLbl);
        syncLbl.setWidth(DensityUtils.dpToPxInt(32));
        syncLbl.setHeight(DensityUtils.dpToPxInt(32));
        syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
        // The text is an icon-font glyph drawn with the iconMaterial style.
        syncLbl.setText("\ue86a");
        syncLbl.setDisplay(YogaDisplay.NONE);
        syncLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));

        arrowLbl = new LayoutTextLabel(context);
        cont.appendChild(arrowLbl);
        arrowLbl.applyStyles("label.bigIcon.grayColored");
        arrowLbl.setText("\ue315");
        arrowLbl.setWidth(DensityUtils.dpToPxInt(32));
        arrowLbl.setHeight(DensityUtils.dpToPxInt(32));
        // Negative margins let the 32dp arrow glyph spill into the row's padding, so it adds
        // little height or trailing space to the row.
        arrowLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        arrowLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-15));
        arrowLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-8));

        // Calling these with false and empty strings hides the arrow, date and patient line until
        // callers set real values.
        setArrow(false);
        setDate("");
        setPatientName("");
    }

    /**
     * Reuses the arrow label. Activating it replaces the arrow glyph and style with a red alarm
     * glyph. Deactivating it only hides the label, so the alarm glyph and style stay in place for
     * later calls to setArrow. The Boolean is unboxed, so a null value throws.
     */
    public void setAlarm(Boolean active) {
        if (active) {
            arrowLbl.applyStyles("label.bigIcon.grayColored.iconMaterial.redIcon");
            arrowLbl.setText("\ue002");
            arrowLbl.setDisplay(YogaDisplay.FLEX);
        }
        else
            arrowLbl.setDisplay(YogaDisplay.NONE);
    }

    public void setArrow(Boolean isVisible) {
        hasArrow = isVisible;
        if (isVisible)
            arrowLbl.setDisplay(YogaDisplay.FLEX);
        else
            arrowLbl.setDisplay(YogaDisplay.NONE);

        // Marked dirty so the row is laid out again after the label's display changes.
        arrowLbl.dirty();
    }

    public void setConnected(Boolean isConnected) {
        if (isConnected)
            syncLbl.setDisplay(YogaDisplay.FLEX);
        else
            syncLbl.setDisplay(YogaDisplay.NONE);
    }

    /**
     * An empty string hides the date line entirely. The string is compared with equals, so it must
     * not be null.
     */
    public void setDate(String date)
    {
        dateLbl.setText(date);
        if (date.equals(""))
            dateLbl.setDisplay(YogaDisplay.NONE);
        else
            dateLbl.setDisplay(YogaDisplay.FLEX);
        dateLbl.dirty();
    }

    public void setIcon(String name)
    {
        // null and the empty string both hide the icon; any other text is shown as the icon glyph.
        if (name == null || name.equals("")) {
            iconLbl.setDisplay(YogaDisplay.NONE);
            return;
        }

        iconLbl.setDisplay(YogaDisplay.FLEX);
        iconLbl.setText(name);
    }

    /**
     * Follows the same rule as setDate: an empty name hides the line, and a null name throws.
     */
    public void setPatientName(String patientName)
    {
        patientLbl.setText(patientName);
        if (patientName.equals(""))
            patientLbl.setDisplay(YogaDisplay.NONE);
        else
            patientLbl.setDisplay(YogaDisplay.FLEX);
        patientLbl.dirty();
    }

    /**
     * The name line is never hidden; an empty text just leaves an empty line.
     */
    public void setText(String text) {
        nameLbl.setText(text);
        nameLbl.dirty();
    }
}
