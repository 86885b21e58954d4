/*
 * Builds a one-row cell in the dark highlight bar style: a name label that takes all leftover
 * width, then a 24 dp square icon label on the right. setText and setIcon replace their label's
 * text and call dirty() so the next layout pass measures the new text.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

public class AddLogbookCell extends CellWithMargin {

	private LayoutTextLabel nameLbl;
	private LayoutTextLabel iconLbl;

	public AddLogbookCell(Context c) {
		super(c);
		// Row direction with centred items keeps the icon vertically level with the name, whatever
		// the text height.
		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		ThemeManager.getInstance().applyStyle(contLo.view, ".darkHlBar");

		nameLbl = new LayoutTextLabel(c);
		contLo.appendChild(nameLbl);
		nameLbl.setFlex(1);
		nameLbl.applyStyles("label.white");

		iconLbl = new LayoutTextLabel(c);
		contLo.appendChild(iconLbl);
		iconLbl.setWidth(DensityUtils.dpToPxInt(24));
		iconLbl.setHeight(DensityUtils.dpToPxInt(24));
		iconLbl.applyStyles("label.icon.white");
	}

	public void setIcon(String i) {
		iconLbl.setText(i);
		iconLbl.dirty();
	}

	public void setText(String s) {
		nameLbl.setText(s);
		nameLbl.dirty();
	}
}
