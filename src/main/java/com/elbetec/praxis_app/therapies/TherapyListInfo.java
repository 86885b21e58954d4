/*
 * Binds one Therapy to a TherapyCell. createView makes the cell and setupView hands over the
 * therapy, null included. The class name serves as type, so all rows of this kind share one type.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.views.TherapyCell;

/**
 * A row of the therapy list; a null therapy is the "no therapies" row.
 */
public class TherapyListInfo extends ListInfo {

	public Therapy therapy;

	public TherapyListInfo(Therapy therapy) {
		this.therapy = therapy;
		// The class name is the type string shared by every therapy row.
		this.type = this.getClass().getName();
	}

	@Override
	public View createView(ViewGroup parent) {
		return new TherapyCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof TherapyCell) {
			((TherapyCell) view).setTherapy(therapy);
		}
	}
}
