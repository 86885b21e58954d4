/*
 * Builds a one-row cell with a flexible caption label and a fixed-glyph icon pinned at the right
 * edge. setCaption replaces the caption text.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class LZD_AddLogbookCell extends CellWithMargin {

	private LayoutTextLabel captionLbl, iconLbl;

	public LZD_AddLogbookCell(Context c) {
		super(c);
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		captionLbl = new LayoutTextLabel(c);
		contLo.appendChild(captionLbl);
		captionLbl.applyStyles("label.black");
		// Flex 1 lets the caption fill all the width the icon leaves free, which keeps the icon
		// against the right side.
		captionLbl.setFlex(1);;

		iconLbl = new LayoutTextLabel(c);
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DensityUtils.dpToPxInt(32));
		iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-1));
		// The negative right margin moves the icon 10 dp toward the edge, while the left margin
		// keeps 10 dp between it and the caption.
		iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
		iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		iconLbl.applyStyles("label.icon.bigIcon.darkColored");
		iconLbl.setText("\ue148");
	}

	public void setCaption(String s) {
		captionLbl.setText(s);
	}
}
