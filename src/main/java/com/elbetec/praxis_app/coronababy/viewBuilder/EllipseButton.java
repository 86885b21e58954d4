/*
 * Builds a fixed 150 by 100 dp button node with the ellipse and green background styles. It holds
 * one centered black header label whose text is HTML-decoded, so callers may pass markup such as
 * line breaks and colored spans. The caller handles clicks by setting a listener on the view.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import com.elbetec.praxis_app.utils.StringHelper;

@SuppressWarnings("deprecation")
public class EllipseButton extends LayoutNode {

    private static final String TAG = "EllipseButton:";

    public EllipseButton(Context context, String bodyText) {
        super(context);
        Log.d(TAG, "draw ellipse with content " + bodyText);

        // The size is given in dp and converted to pixels for the current screen density.
        setWidth(DensityUtils.dpToPxInt(150));
        setHeight(DensityUtils.dpToPxInt(100));
        applyStyles("ellipse.btn");
        setFlexDirection(YogaFlexDirection.COLUMN);
        // In a column, CENTER justification centers the label vertically within the 100 dp height.
        setJustifyContent(YogaJustify.CENTER);
        applyStyles("coronaBaby-background-green");

        LayoutTextLabel text = new LayoutTextLabel(context);
        text.setText(StringHelper.htmlDecode(bodyText));
        text.getTextView().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        text.applyStyles("label.header1.black");
        text.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(10));
        this.appendChild(text);
    }

}
