/*
 * Builds a vertical cell with 20 dp top and bottom padding, holding a header label with a body
 * label 5 dp below it. setValues replaces both texts.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class LZD_MergeCell extends CellWithMargin {

	private LayoutTextLabel headerLbl, textLbl;
	
	public LZD_MergeCell(Context c) {
		super(c);
		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		// STRETCH gives both labels the full width of the cell.
		contLo.setAlignItems(YogaAlign.STRETCH);
		contLo.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
		
		headerLbl = new LayoutTextLabel(getContext());
		contLo.appendChild(headerLbl);
		headerLbl.applyStyles("label.header1.black");
		headerLbl.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(5));

		textLbl = new LayoutTextLabel(getContext());
		contLo.appendChild(textLbl);
		textLbl.applyStyles("label.black");
	}
	
	public void setValues(String header, String text) {
		headerLbl.setText(header);
		textLbl.setText(text);
	}
}
