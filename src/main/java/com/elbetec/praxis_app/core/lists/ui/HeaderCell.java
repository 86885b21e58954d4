/*
 * Group header: an optional error icon and an upper-cased title share a row, with an optional
 * subtitle below it. Either label is hidden when its text is null or empty. The one-argument
 * setTexts reads both texts from resources keyed by name plus "_cap" and "_desc". It shows the
 * icon only for the groups "study7_group" and "study8_group". Each label is marked dirty after a
 * change so the next layout remeasures it.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import text.TextStyler;

/*
 * This is meant as a header cell.
 */

public class HeaderCell extends CellWithMargin {
	/**
	 * titleLbl sits in the row next to the icon; subtitleLbl sits below the row.
	 */
	private LayoutTextLabel titleLbl, subtitleLbl;
	/**
	 * Wraps the error ImageView; it is hidden by default.
	 */
	private LayoutNode loUEicon;

	public void setTexts(String l1, String l2) {
		if (l1 == null || l1.isEmpty()) {
			titleLbl.setDisplay(YogaDisplay.NONE);
		} else {
			titleLbl.setDisplay(YogaDisplay.FLEX);
			titleLbl.setText(l1.toUpperCase());
		}
		// Dirtied in both branches so a show or hide change is remeasured.
		titleLbl.dirty();

		if (l2 == null || l2.isEmpty()) {
			subtitleLbl.setDisplay(YogaDisplay.NONE);
		} else {
			subtitleLbl.setDisplay(YogaDisplay.FLEX);
			subtitleLbl.setText(l2);
			// Styling is reapplied at size 15 on each non-empty subtitle.
			TextStyler.styleText(subtitleLbl.getTextView(), 15);
		}
		subtitleLbl.dirty();
	}

	public void setTexts(String name) {
		// For name "x", the keys are "x_cap" and "x_desc"; a missing key passes null and hides
		// that label.
		setTexts(
			Res.hasKey(name + "_cap") ? Res.getString(name + "_cap") : null,
			Res.hasKey(name + "_desc") ? Res.getString(name + "_desc") : null);

		// Any other name hides the icon, which also resets a reused cell.
		if (name.equals("study7_group") || name.equals("study8_group")) {
			loUEicon.setDisplay(YogaDisplay.FLEX);
		} else {
			loUEicon.setDisplay(YogaDisplay.NONE);
		}
	}

	public HeaderCell(Context context) {
		super(context);

		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		contLo.setAlignItems(YogaAlign.STRETCH);
		// The top padding of 25dp replaces the 10dp top padding set by CellWithMargin, and the
		// background below overrides its white.
		contLo.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(25));
		contLo.view.setBackgroundColor(Color.TRANSPARENT);

		LayoutNode loStuff = new LayoutNode(context);
		loStuff.setFlexDirection(YogaFlexDirection.ROW);
		contLo.appendChild(loStuff);

		ImageView ivUEfailed = new ImageView(context);
		ivUEfailed.setImageResource(R.drawable.ic_error_outline_black_24dp);
		loUEicon = new LayoutNode(ivUEfailed);
		loUEicon.setWidth(DensityUtils.dpToPxInt(24));
		loUEicon.setHeight(DensityUtils.dpToPxInt(24));
		loUEicon.setDisplay(YogaDisplay.NONE);
		loStuff.appendChild(loUEicon);

		titleLbl = new LayoutTextLabel(context);
		loStuff.appendChild(titleLbl);
		// Flex 1 lets the title take the row width left after the 24dp icon.
		titleLbl.setFlex(1);
		titleLbl.applyStyles("label.colored");

		subtitleLbl = new LayoutTextLabel(context);
		contLo.appendChild(subtitleLbl);
		subtitleLbl.setFlex(1);
		subtitleLbl.applyStyles("label.colored");
	}

	public void alignCenter(Boolean alignCenter) {
		if (alignCenter) {
			// Both labels always get the same style, centered or not.
			titleLbl.applyStyles("label.colored.centered");
			subtitleLbl.applyStyles("label.colored.centered");
		} else {
			titleLbl.applyStyles("label.colored");
			subtitleLbl.applyStyles("label.colored");
		}
	}
}
