/*
 * Builds a Yoga node backed by a platform ScrollView that fills the free space of its parent and
 * holds one column panel. Callers add their content to the panel, and the scroll view scrolls it
 * when it grows taller than the visible area.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.LayoutNode;

// a convenience class to combine a scrollview with a panel
public class ScrollViewWithPanel extends LayoutNode {
    /**
     * The single child of the scroll view; a platform ScrollView accepts only one direct child, so
     * content goes here.
     */
    public LayoutNode panel;

    public ScrollViewWithPanel(Context context) {
        super(new ScrollView(context));

        setFlex(1);
        setOverflow(YogaOverflow.SCROLL);

        panel = new LayoutNode(context);
        appendChild(panel);

        panel.configure(panel -> {
            panel.setFlexDirection(YogaFlexDirection.COLUMN);
            panel.setAlignItems(YogaAlign.STRETCH);
        });
    }

    public ScrollView getScrollView() {
        // The cast holds because the constructor always supplies a ScrollView as the backing view.
        return (ScrollView)view;
    }
}
