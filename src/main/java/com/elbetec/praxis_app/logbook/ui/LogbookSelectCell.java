/*
 * Builds a selectable row cell with a nested column node that stacks the type label above the name
 * label, then a sync icon that stays hidden until setConnected(true), then a check icon at the
 * right edge. setChecked swaps that icon's glyph and style between two states, and setTexts
 * replaces both lines.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class LogbookSelectCell extends CellWithMargin {

	private LayoutTextLabel typeLbl, nameLbl;
	private LayoutTextLabel iconLbl, syncLbl;

	public LogbookSelectCell(Context c) {
		super(c);
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		LayoutNode n = new LayoutNode();
		n.setFlexDirection(YogaFlexDirection.COLUMN);
		n.setFlex(1);
		n.setAlignItems(YogaAlign.STRETCH);
		// The negative 2 dp vertical margin lets the text column reach past the row's top and
		// bottom, which makes the two-line block more compact.
		n.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-2));
		contLo.appendChild(n);

		typeLbl = new LayoutTextLabel(c);
		n.appendChild(typeLbl);
		typeLbl.applyStyles("label.black");


		nameLbl = new LayoutTextLabel(c);
		n.appendChild(nameLbl);
		nameLbl.applyStyles("label.gray");



		syncLbl = new LayoutTextLabel(c);
		contLo.appendChild(syncLbl);
		syncLbl.setWidth(DensityUtils.dpToPxInt(32));
		syncLbl.setHeight(DensityUtils.dpToPxInt(32));
		syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
		syncLbl.setText("\ue86a");
		// Display NONE takes the sync label out of layout entirely, so it uses no space until
		// setConnected(true) sets it back to FLEX.
		syncLbl.setDisplay(YogaDisplay.NONE);

		iconLbl = new LayoutTextLabel(c);
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DensityUtils.dpToPxInt(32));
		iconLbl.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-5));
		// A negative right margin paired with a positive left margin moves the check icon 10 dp
		// toward the right edge while keeping 10 dp between it and the text.
		iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-10));
		iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
		iconLbl.setText("\ue835");
	}

	/**
	 * The Boolean is unboxed, so a null argument throws.
	 */
	public void setChecked(Boolean b) {
		if (b) {
			iconLbl.setText("\ue834");
			iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
		} else {
			iconLbl.setText("\ue835");
			iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
		}
	}

	public void setConnected(Boolean b) {
		if (b)
			syncLbl.setDisplay(YogaDisplay.FLEX);
		else
			syncLbl.setDisplay(YogaDisplay.NONE);
	}

	public void setTexts(String type, String name) {
		typeLbl.setText(type);
		typeLbl.dirty();
		nameLbl.setText(name);
		nameLbl.dirty();
	}
}
