/*
 * Recomputes the node tree only when its own bounds change, then applies the result to each direct
 * child node.
 */
package de.elbetec.libs.layout;

import android.content.Context;

public class LayoutRoot extends LayoutHostView {
    public LayoutRoot(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // Width and height come from the new bounds; for example, left 0 and right 1080 give a
            // width of 1080.
            this.getLayout().calculateLayout(right - left, bottom - top);

            for (LayoutNode child : this.getLayout().children) {
                child.apply();
            }
        }
    }
}
