/*
 * RelativeLayout that hosts a Yoga layout tree. The root node wraps this view, and one content
 * child has a white background and 16dp/10dp padding. Subclasses restyle contLo and add children
 * to it, then calcSize lays the tree out for a width and sizes the view to fit.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

public class CellWithMargin extends RelativeLayout {

	private static final String TAG = "CellWithMargin";
	/**
	 * rootLo wraps this view; contLo is the node subclasses fill.
	 */
	protected LayoutNode rootLo, contLo;

	public CellWithMargin(Context context) {
		super(context);

		rootLo = new LayoutNode(this);
		rootLo.setOverflow(YogaOverflow.SCROLL);

		contLo = new LayoutNode(context);
		rootLo.appendChild(contLo);

		contLo.view.setBackgroundColor(Color.WHITE);
		contLo.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
		contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
	}

	public void calcSize(int width) {
		// Lays out at the given width with a 10dp height argument, then applies a height of the
		// content node's measured height plus DensityUtils.getYdpiScale().
		rootLo.calculateLayout(width, DensityUtils.dpToPxInt(10));
		rootLo.applyWithHeight((int)contLo.getLayoutHeight() + DensityUtils.getYdpiScale());
	}
}
