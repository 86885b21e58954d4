/*
 * Single-line subheader bar built on CellWithMargin: its content node is a row with centered items
 * and the ".darkHlBar" style. One white label stretches across it. setText replaces the label text
 * and marks its node dirty for the next layout.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.ThemeManager;
import de.elbetec.libs.layout.LayoutNode;

public class SubheaderCell extends CellWithMargin {
	private TextView nameLbl;
	private LayoutNode nameLo;

	public SubheaderCell(Context context) {
        super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		ThemeManager.getInstance().applyStyle(contLo.view, ".darkHlBar");

        nameLbl = new TextView(context);
    	nameLo = new LayoutNode(nameLbl);
        contLo.appendChild(nameLo);
        // Flex 1 makes the label fill the row width.
        nameLo.setFlex(1);
        ThemeManager.getInstance().applyStyle(nameLbl, "label.white");
    }

    public void setText(String name) {
    	this.nameLbl.setText(name);
    	// Dirtying is needed so a text change is remeasured on the next layout.
    	this.nameLo.dirty();
    }
}
