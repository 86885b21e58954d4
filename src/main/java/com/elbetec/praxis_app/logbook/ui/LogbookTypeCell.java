/*
 * Builds a one-row cell with a flexible name label and a 32 dp icon on the right. setChecked(true)
 * shows a fixed glyph in the icon, and false sets it to an empty string. The icon keeps its set
 * width and height either way, so the name column does not shift.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class LogbookTypeCell extends CellWithMargin {

	private LayoutTextLabel nameLbl;
	private LayoutTextLabel iconLbl;

	public LogbookTypeCell(Context c) {
		super(c);
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		nameLbl = new LayoutTextLabel(c);
		contLo.appendChild(nameLbl);
		nameLbl.setFlex(1);
		nameLbl.applyStyles("label.black");

		iconLbl = new LayoutTextLabel(c);
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DensityUtils.dpToPxInt(32));
		iconLbl.setHeight(DensityUtils.dpToPxInt(32));
		// The negative vertical and right margins let the icon overlap the cell's inner spacing
		// and move it 10 dp toward the right edge.
		iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
		iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
		iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
		iconLbl.setText("\ue81d");
	}

	public void setChecked(Boolean b) {
		if (b)
			iconLbl.setText("\ue81d");
		else
			iconLbl.setText("");
	}

	public void setText(String s) {
		nameLbl.setText(s);
		nameLbl.dirty();
	}
}
