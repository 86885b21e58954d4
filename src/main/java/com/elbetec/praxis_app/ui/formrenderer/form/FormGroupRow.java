/*
 * Builds a tappable row for one field group. The row holds a fixed 24dp leading label, a caption
 * that takes the remaining width, and a fixed 24dp trailing status label. markActive and
 * markAsError switch the row and the trailing label between styles and texts, and setCaption
 * replaces the caption. The constructor leaves the public group and groupName fields unset for
 * callers to fill.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class FormGroupRow extends BaseButton {
    private final LayoutTextLabel iconLbl;
    private final LayoutTextLabel checkLbl;
    private final LayoutTextLabel captionLbl;
    public FieldGroup group;
    public String groupName;

    public FormGroupRow(Context context) {
        super(context);

        applyStyles("white-bar");
        view.setBackgroundColor(Color.BLUE);
        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        setMinHeight(DensityUtils.dpToPxInt(20));
        setMargin(YogaEdge.BOTTOM, DensityUtils.getYdpiScale());

        setFlexDirection(YogaFlexDirection.ROW);

        setAlignItems(YogaAlign.CENTER);

        iconLbl = new LayoutTextLabel(context);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(24));
        iconLbl.setHeight(DensityUtils.dpToPxInt(24));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        // The negative left margin pulls the leading label 3dp into the row's horizontal padding.
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));
        iconLbl.setText("\ue616");
        appendChild(iconLbl);

        captionLbl = new LayoutTextLabel(context);
        captionLbl.applyStyles("label.black");
        // Flex 1 gives the caption all the width the two fixed labels and their margins leave,
        // which pushes the trailing label to the right end.
        captionLbl.setFlex(1);
        appendChild(captionLbl);

        // The constructor does not hide this label. markActive or markAsError later decide whether
        // it is shown.
        checkLbl = new LayoutTextLabel(context);
        checkLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        checkLbl.setText("\ue81d");
        checkLbl.setWidth(DensityUtils.dpToPxInt(24));
        checkLbl.setHeight(DensityUtils.dpToPxInt(24));
        checkLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(0));
        checkLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-5));
        appendChild(checkLbl);
    }

    /**
     * Restores the row style and the trailing label's style and text to their constructor values,
     * which undoes any error look. The trailing label is then shown only for the active row.
     */
    public void markActive(boolean isActive) {
        applyStyles("white-bar");
        checkLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        checkLbl.setText("\ue81d");
        if (isActive) {
            checkLbl.show();
        } else {
            checkLbl.hide();
        }
    }

    /**
     * The parameter means valid. True restores the row style and hides the trailing label but
     * leaves its style and text as they are, so a later markActive is what resets them. False
     * swaps both styles and the text, then shows the label.
     */
    public void markAsError(boolean valid) {
        if (valid) {
            applyStyles("white-bar");
            checkLbl.hide();
        } else {
            applyStyles("white-bar.error");
            checkLbl.applyStyles("label.icon.redIcon");
            checkLbl.setText("\ue001");
            checkLbl.show();
        }
    }

    public void setCaption(String caption) {
        captionLbl.setText(caption);
        // Dirtied so the caption is re-measured for the new text.
        captionLbl.dirty();
    }

}
