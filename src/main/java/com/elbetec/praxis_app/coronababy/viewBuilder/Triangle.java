/*
 * Builds a node holding a single arrow image, 40 by 24 dp, centered, with a small negative top
 * margin.
 */
package com.elbetec.praxis_app.coronababy.viewBuilder;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

@SuppressWarnings("deprecation")
public class Triangle extends LayoutNode {

    private static final String TAG = "Triangle:";
    public Triangle(Context context) {
        super(context);
        Log.d(TAG, "draw triangle");

        // The image view takes its context from this node's own view.
        ImageView imageView = new ImageView(this.view.getContext());
        imageView.setImageResource(R.drawable.arrow);

        LayoutNode imageLayoutNode = new LayoutNode(imageView);
        imageLayoutNode.setWidth(DensityUtils.dpToPxInt(40));
        imageLayoutNode.setHeight(DensityUtils.dpToPxInt(24));
        imageLayoutNode.setAlignSelf(YogaAlign.CENTER);
        // These margins are raw pixel values, not passed through dpToPxInt like the size. The -4
        // upward shift and the 32 gap below therefore vary in dp with screen density.
        imageLayoutNode.setMargin(YogaEdge.TOP, -4);
        imageLayoutNode.setMargin(YogaEdge.BOTTOM, 32);
        this.appendChild(imageLayoutNode);
    }
}
