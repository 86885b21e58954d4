/*
 * A RelativeLayout that clips its children and owns a LayoutNode for itself; subclasses override
 * onAttachToLayout to add their child nodes.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.RelativeLayout;

public class LayoutHostView extends RelativeLayout {
    public LayoutNode layout;

    public LayoutHostView(Context context) {
        super(context);
        setClipChildren(true);
    }

    public LayoutNode getLayout() {
        // The public field stays null until this first call creates the node.
        if (layout == null) {
            layout = new LayoutNode(this);
        }

        return layout;
    }

    /**
     * attach children
     */
    public void onAttachToLayout() {

    }
}
