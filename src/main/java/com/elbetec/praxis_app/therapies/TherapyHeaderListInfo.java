/*
 * Describes the therapy header row of a list: it builds a TherapyHeaderCell and fills it with the
 * therapy's name, adding the patient's full name only when the last known account is ready and its
 * role is not "myself". hasIcon and hasArrow are passed to the cell, so each screen can turn those
 * decorations off.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyHeaderCell;

public class TherapyHeaderListInfo extends ListInfo
{

	private Therapy therapy;
	public boolean hasIcon = true;
	public boolean hasArrow = true;

	public TherapyHeaderListInfo(Therapy therapy)
	{
		this.therapy = therapy;
		// getClass() gives the runtime class, so a subclass would store its own name here.
		this.type = this.getClass().getName();
	}

	@Override
	public View createView(ViewGroup parent)
	{
		return new TherapyHeaderCell(parent.getContext());
	}

	@Override
	public void setupView(View view)
	{
		if (view instanceof TherapyHeaderCell)
		{
			TherapyHeaderCell cell = (TherapyHeaderCell) view;

			AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
			Account account = accountSource.lastKnownAccount;

			String patientName = null;

			// only set if the account is ready and its role is not "myself"
			if (account != null && account.isReady && !account.role.equals("myself"))
			{
				patientName = therapy.getPatient().getFullName();
			}

			cell.setTexts(therapy.name, patientName);
			cell.setIconsState(hasIcon, hasArrow);
		}
	}

}
