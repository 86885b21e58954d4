/*
 * A tappable row built on YButton1 that pairs an icon label with the looked-up text of its option.
 * It keeps its key and checked state in public fields, which the checkbox views read and switch
 * through setActive.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class CheckboxViewRow extends YButton1 {
    private static final String TAG = "CheckboxViewRow:";

    private final LayoutTextLabel iconLbl;
    private final LayoutTextLabel descLbl;

    public String key;
    public String val;
    /**
     * Boxed Boolean set to false here; callers unbox it in their checks, so it must never hold
     * null.
     */
    public Boolean isActive;

    public CheckboxViewRow(String key, String val, Context ctx) {
        super(ctx);

        this.key = key;
        this.val = val;
        this.isActive = false;

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.FLEX_START);
        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(2));

        iconLbl = new LayoutTextLabel(ctx);
        iconLbl.applyStyles("label.icon.bigIcon.iconCamera.darkColored");
        iconLbl.setWidth(DensityUtils.dpToPxInt(32));
        iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));
        iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(7));
        appendChild(iconLbl);

        descLbl = new LayoutTextLabel(ctx);
        descLbl.applyStyles("label.black");
        descLbl.setFlex(1);
        descLbl.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(4));
        // The label shows the string Res returns for val, not val itself.
        descLbl.setText(Res.getString(this.val));
        appendChild(descLbl);

        iconLbl.setText("\ue834");
    }

    /**
     * Keeps the flag and the icon in step; writing isActive directly would leave the icon showing
     * the old state.
     */
    public void setActive(boolean active) {
        this.isActive = active;
        if (active) {
            iconLbl.setText("\ue834");    // "check_box"
            // Each state swaps both glyph and style, so the active icon is dark-coloured and the
            // inactive one light gray.
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        } else {
            iconLbl.setText("\ue835");    // "check_box_outline_blank"
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        }
    }
}
