/*
 * Wraps one label, styled for field errors, in a padded block with a bottom margin, so a form can
 * show an error message below a field.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ErrorBlock extends LayoutNode {
    private final LayoutTextLabel label;

    public ErrorBlock(Context context) {
        super(context);
        setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(2));
        setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));
        setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        label = new LayoutTextLabel(context);
        label.applyStyles("label.fieldError");
        appendChild(label);
    }

    /**
     * Marking the label dirty after changing its text flags it for re-measuring, since a longer
     * message can need more space.
     */
    public void setText(String text) {
        label.setText(text);
        label.dirty();
    }
}
