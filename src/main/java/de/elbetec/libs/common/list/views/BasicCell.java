/*
 * Wraps an Android RelativeLayout in a two-node Yoga tree: a root bound to this view and one
 * content child that subclasses fill. The cell is sized from the content's laid-out height.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public abstract class BasicCell extends RelativeLayout {

    private static final String TAG = "BasicCell";

    protected LayoutNode root;
    protected LayoutNode cont;

    public BasicCell(final Context context) {
        super(context);
        root = new LayoutNode(this);
        root.setOverflow(YogaOverflow.SCROLL);
        cont = new LayoutNode(context);
        root.appendChild(cont);
    }

    public void calcSize(final int width) {
        root.calculateLayout(width, DensityUtils.dpToPxInt(10));
        // The cell's height comes from the content node, not from the small fixed height passed to
        // calculateLayout.
        root.applyWithHeight((int) cont.getLayoutHeight() + DensityUtils.getYdpiScale());
    }
}
