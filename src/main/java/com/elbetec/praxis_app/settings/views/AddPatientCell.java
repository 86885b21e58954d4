/*
 * Builds a row cell whose label, taken from the patient_add string, fills the free width, followed
 * by a fixed 24dp icon glyph, all laid out with Yoga flexbox inside the container from
 * CellWithMargin.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class AddPatientCell extends CellWithMargin {

	public AddPatientCell(Context context) {
		super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		LayoutTextLabel labelLo = new LayoutTextLabel(getContext());
		contLo.appendChild(labelLo);
		labelLo.applyStyles("label.black");
		labelLo.setText(Res.getString("patient_add"));
		labelLo.setFlex(1);

		LayoutTextLabel plusIconLo = new LayoutTextLabel(getContext());
		contLo.appendChild(plusIconLo);
		plusIconLo.applyStyles("label.icon.colored");
		plusIconLo.setWidth(DensityUtils.dpToPxInt(24));
		plusIconLo.setHeight(DensityUtils.dpToPxInt(24));
		// The negative margins push the icon 5dp past the right edge and 3dp over the label.
		plusIconLo.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-5));
		plusIconLo.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(-3));
		plusIconLo.setText("\ue148");

	}

	@Override
	public void calcSize(int width) {
		rootLo.calculateLayout(width, DensityUtils.dpToPxInt(10));
		// Cell height is the content height plus 10dp, so content 40dp high gives a 50dp cell.
		rootLo.applyWithHeight((int) contLo.getLayoutHeight() + DensityUtils.dpToPxInt(10));
	}
}
