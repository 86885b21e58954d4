/*
 * Row cell showing a contract caption and a status icon. setContract builds the caption from the
 * contract and doctor names, then picks the icon glyph and style from the signed flag and from
 * whether the contract's user id matches the doctor of the last known account, which therefore
 * must be non-null when it is called.
 */
package com.elbetec.praxis_app.settings.views;

import android.content.Context;

import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ContractCell extends CellWithMargin {

	private LayoutTextLabel nameLbl;
	private LayoutTextLabel iconLbl;

	public ContractCell(Context context) {
		super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		nameLbl = new LayoutTextLabel(context);
		nameLbl.setFlex(1);
		contLo.appendChild(nameLbl);
		nameLbl.applyStyles("label.black");

		iconLbl = new LayoutTextLabel(getContext());
		contLo.appendChild(iconLbl);
		iconLbl.applyStyles("label.icon.gray");
		iconLbl.setWidth(DensityUtils.dpToPxInt(24));
		iconLbl.setHeight(DensityUtils.dpToPxInt(24));
		iconLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(-8));
		iconLbl.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(10));
		iconLbl.setText("\ue315");

	}

	public void setContract(ContractStatement c) {

		AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
		Account account = accountSource.lastKnownAccount;
		Doctor patientDoctor = account.doctor;

		String caption = c.name;
		String contractUserID = c.userId;
		String docName = c.docName;

		// A non-empty doctor name goes on a second line, so name A with doctor B gives A, a line
		// break, then bei/mit B, and a null or empty doctor name leaves just the name.
		if (docName != null && !docName.isEmpty()) {
			caption = caption + "\nbei/mit " + c.docName;
		}
		nameLbl.setText(caption);

		boolean contractBelongsToDoctor;
		// False when the account has no doctor or the contract user id differs, a null user id
		// included.
		if (patientDoctor != null && patientDoctor.userID.equals(contractUserID)) {
			contractBelongsToDoctor = true;
		} else {
			contractBelongsToDoctor = false;
		}

		// A signed contract always gets the gray glyph, while an unsigned one is colored if it
		// belongs to the doctor and red otherwise.
		if (c.signed) {
			iconLbl.setText("\ue5ca");
			iconLbl.applyStyles("label.icon.gray");
		} else if (contractBelongsToDoctor) {
			iconLbl.setText("\ue3c9");
			iconLbl.applyStyles("label.icon.colored");
		} else {
			iconLbl.setText("\ue14b");
			iconLbl.applyStyles("label.icon.red");
		}

		// Marks both labels dirty so their new text and style are measured again.
		iconLbl.dirty();
		nameLbl.dirty();
	}

}
