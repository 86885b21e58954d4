/*
 * Row cell listing one patient with a fixed gray icon glyph on its right, where setPatient fills
 * the name label and marks it for new measuring.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.TimeZone;

public class PatientCell extends CellWithMargin {

	private LayoutTextLabel nameLbl;

	public PatientCell(Context context) {
		super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		nameLbl = new LayoutTextLabel(context);
		nameLbl.setFlex(1);
		contLo.appendChild(nameLbl);
		nameLbl.applyStyles("label.black");

		LayoutTextLabel plusIconLo = new LayoutTextLabel(getContext());
		contLo.appendChild(plusIconLo);
		plusIconLo.applyStyles("label.icon.gray");
		plusIconLo.setWidth(DensityUtils.dpToPxInt(24));
		plusIconLo.setHeight(DensityUtils.dpToPxInt(24));
		// The negative right margin pushes the icon 8dp past the edge, and 10dp separate it from
		// the name.
		plusIconLo.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
		plusIconLo.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		plusIconLo.setText("\ue315");

	}

	public void setPatient(Patient p) {
		// First name A, last name B and a birthday on day 2 of month 3 give A B, *02.03. followed
		// by the four-digit year, with the date formatted in the device's default time zone.
		String caption = p.firstName + " " + p.lastName + ", *" +
				DateHelper.format(p.getBirthdayAsDate(), "dd.MM.yyyy",
						DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
		nameLbl.setText(caption);
		nameLbl.dirty();
	}

}
