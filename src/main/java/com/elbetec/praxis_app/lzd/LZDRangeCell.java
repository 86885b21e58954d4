/*
 * Builds a two-line cell with a black caption 2 dp above a gray value label. setData replaces both
 * texts and calls dirty() on each label, so a value spanning several lines is measured at its full
 * height.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class LZDRangeCell extends CellWithMargin {

	private LayoutTextLabel captionLbl, valueLbl;

	public LZDRangeCell(Context c) {
		super(c);
		captionLbl = new LayoutTextLabel(getContext());
		captionLbl.applyStyles("label.black");
		captionLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(2));
		contLo.appendChild(captionLbl);

		valueLbl = new LayoutTextLabel(getContext());
		valueLbl.applyStyles("label.gray");
		contLo.appendChild(valueLbl);
	}

	public void setData(String k, String v) {
		captionLbl.setText(k);
		captionLbl.dirty();
		valueLbl.setText(v);
		valueLbl.dirty();
	}
}
