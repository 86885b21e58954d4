/*
 * Describes a long-clickable row that binds one logbook into an ItemCell. It shows the name, plus
 * a connected suffix when isPaedexpert() is true, then the patient name, the row icon and
 * last_Entry_text as the date.
 */
package com.elbetec.praxis_app.lzd;

import android.view.View;
import android.view.ViewGroup;

import app.core.Res;

import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.services.ItemCell;

public class LZD_ListInfo extends ListInfo {
	private static String TAG = "lzd:";
	public Logbook logbook = null;				//Logbook to show
	public String[] last_date;
	public String last_Entry_text = "";
	public boolean encrypted = false;
	public boolean showPatientName = true;
	public boolean autoCreate = false;

	//Constructor
	public LZD_ListInfo() {
		type = "lzd_logbook";
        isLongClickable = true;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new ItemCell(parent.getContext());
	}

	@Override
	public void setupView(View v) {
		// While logbook is null nothing is bound and the view is left as it was.
		if (v instanceof ItemCell && logbook != null) {
			ItemCell cell = (ItemCell) v;
			String lzdName = this.logbook.name;

			
			if (logbook.isPaedexpert())
				lzdName += " " + Res.getString("is_paedexpert_connected");
			
			cell.setText(lzdName);

			if (showPatientName) {
				String patientName = logbook.patientName;
				// The linked Patient's full name takes priority over the stored patientName. With
				// showPatientName off, the patient field is blanked.
				Patient pat = logbook.getPatient();
				if (pat != null)
					patientName = pat.getFullName();
				cell.setPatientName(patientName);
			} else {
				cell.setPatientName("");
			}

			cell.setIcon(this.icon);
			cell.setDate(last_Entry_text);
		}
	}
}
