/*
 * Builds one tappable face for an emoji scale: the key picks which of five faces to show, and
 * setActive switches its colour between grey and the face's own colour. key, val and isActive stay
 * public for the caller to read.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

/**
 * One smiley of RadioEmojiView: the face glyph for its option (key 0 = happiest) above the option's
 * text; the face is grey, and takes its colour when active. option is the number of faces of the
 * scale (5, or 3 taking the first, middle and last of the five faces).
 */
public class SmileyButton extends YButton1 {
    private static final String[] ICONS = {"\ue81e", "\ue81f", "\ue820", "\ue821", "\ue822"};
    private static final String[] COLORS = {"#B5D502", "#E5E300", "#FFB800", "#F27000", "#BF031A"};

    public String key;
    public String val;
    public boolean isActive = false;

    private final int face;
    private final LayoutTextLabel iconLbl;

    public SmileyButton(String key, String val, Context ctx, int option) {
        super(ctx);
        this.key = key;
        this.val = val;

        // A key that is not a number counts as 0, the first face.
        int index = 0;
        try {
            index = Integer.parseInt(key);
        } catch (NumberFormatException ignored) {
        }
        // Maps the option's position onto the five faces: with option 5, steps is 4 and face
        // equals index; with option 3, steps is 2 and indexes 0, 1, 2 give faces 0, 2, 4. Options
        // below 2 count as 2, so steps is never 0 and the division cannot fail.
        int steps = Math.max(option, 2) - 1;
        index = Math.max(0, Math.min(index, steps));
        face = index * 4 / steps;

        setFlexDirection(YogaFlexDirection.COLUMN);
        setAlignItems(YogaAlign.CENTER);
        setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(2));

        iconLbl = new LayoutTextLabel(ctx);
        iconLbl.applyStyles("label.iconCamera.iconSmiley");
        iconLbl.setText(ICONS[face]);
        appendChild(iconLbl);

        LayoutTextLabel descLbl = new LayoutTextLabel(ctx);
        descLbl.applyStyles("label.verysmall.centered.gray01");
        descLbl.setText(Res.getString(val));
        appendChild(descLbl);

        // Runs last because it needs iconLbl; every button starts grey.
        setActive(false);
    }

    public void setActive(boolean active) {
        isActive = active;
        iconLbl.getTextView().setTextColor(active ? Color.parseColor(COLORS[face]) : Color.GRAY);
    }
}
