/*
 * Draws a centred horizontal row of fixed-size dots, one per page, and highlights the dot for the
 * selected ViewPager page. The constructor builds the dots and styles them, and each page
 * selection restyles every dot. The error-marking hooks do nothing.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class DotBar extends LayoutNode implements ViewPager.OnPageChangeListener, FormRenderer.ErrorMarkable {
    private static final String TAG = "frm:";

    /**
     * Index of the highlighted dot. It starts at 0, so the first dot is active after construction,
     * and only onPageSelected changes it.
     */
    private int currentPosition = 0;
    public DotBar(int count, Context context) {
        super(context);
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);
        for (int i = 0; i < count; i++) {
            LayoutNode dot = new LayoutNode(context);
            dot.setWidth(DensityUtils.dpToPxInt(10));
            dot.setHeight(DensityUtils.dpToPxInt(10));
            dot.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(5));
            appendChild(dot);
        }
        // Runs after the loop so every dot gets a style. With count 0 there are no dots and
        // nothing is styled.
        setActive(currentPosition);
    }

    /**
     * Walks the children in order with a running index. The dot whose index equals position gets
     * the active style and all others get the plain one. A position outside the range, such as 3
     * with three dots, leaves every dot plain.
     */
    private void setActive(int position) {
        int index = 0;
        for (LayoutNode dot: children) {
            if (index == position) {
                dot.applyStyles("dotbar.dot.active");
            } else {
                dot.applyStyles("dotbar.dot");
            }
            index++;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Restyles all dots, so the previously active dot is reset without being tracked separately.
     */
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        setActive(position);
    }

    @Override
    public void clearErrrors() {
    }

    @Override
    public void markErrors() {
    }
}
