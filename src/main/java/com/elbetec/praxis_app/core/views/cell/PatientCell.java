/*
 * A list cell laid out as a row: a column with name and date labels grows to fill the width, and a
 * fixed 32dp icon label sits at the right. setChecked shows or clears the icon glyph; setText and
 * setDate update the labels and mark them for re-measuring.
 */
package com.elbetec.praxis_app.core.views.cell;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class PatientCell extends CellWithMargin {
    private LayoutTextLabel nameLbl;
    private LayoutTextLabel dateLbl;
    private LayoutTextLabel iconLbl;

    public PatientCell(Context ctx) {
        super(ctx);
        this.contLo.setFlexDirection(YogaFlexDirection.ROW);
        this.contLo.setAlignItems(YogaAlign.CENTER);
        LayoutNode cont = new LayoutNode();
        // Flex 1 gives this column all width left after the icon and its margins.
        cont.setFlex(1);
        cont.setFlexDirection(YogaFlexDirection.COLUMN);
        cont.setAlignItems(YogaAlign.STRETCH);
        this.contLo.appendChild(cont);

        this.nameLbl = new LayoutTextLabel(ctx);
        cont.appendChild(this.nameLbl);
        this.nameLbl.applyStyles("label.black");

        this.dateLbl = new LayoutTextLabel(ctx);
        cont.appendChild(this.dateLbl);
        this.dateLbl.applyStyles("label.date");

        this.iconLbl = new LayoutTextLabel(ctx);
        this.contLo.appendChild(this.iconLbl);
        this.iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        this.iconLbl.setHeight(DensityUtils.dpToPxInt(32));
        // Negative margins let the icon reach 5dp past the row vertically and 10dp into the right
        // edge, while the 10dp left margin keeps it clear of the text.
        this.iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
        this.iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
        this.iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
        this.iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        // A new cell starts in the checked state, matching setChecked(true).
        this.iconLbl.setText("\uE81D");
    }

    /**
     * Clearing the text rather than hiding the label keeps its 32dp slot, so the text column width
     * does not change when toggled.
     */
    public void setChecked(Boolean checked) {
        if (checked) {
            this.iconLbl.setText("\uE81D");
        } else {
            this.iconLbl.setText("");
        }
    }

    public void setDate(String date) {
        this.dateLbl.setText(date);
        // Re-measure so a longer or shorter date is laid out again.
        this.dateLbl.dirty();
    }

    public void setText(String text) {
        this.nameLbl.setText(text);
        this.nameLbl.dirty();
    }
}
