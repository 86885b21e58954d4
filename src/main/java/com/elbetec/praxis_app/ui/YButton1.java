/*
 * A layout node backed by a ThemedTouchView, linked in both directions: the node holds the view,
 * and the view's layout field points back to the node.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;

import de.elbetec.libs.layout.LayoutHostView;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.ThemedTouchView;

public class YButton1 extends LayoutNode {

    public YButton1(Context context)
    {
        super();
        LayoutHostView hostView = new ThemedTouchView(context);
        view = hostView;
        hostView.layout = this;
    }

    public YButton1(ThemedTouchView view)
    {
        this.view = view;
        view.layout = this;
        // The view already exists here, so its attach hook is called at once to let it set up the
        // layout it was just given.
        view.onAttachToLayout();
    }

    public ThemedTouchView getButton() {
        return (ThemedTouchView) view;
    }
}
