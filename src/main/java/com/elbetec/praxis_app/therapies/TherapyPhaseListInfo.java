/*
 * Binds one TherapyPhase to a TherapyPhaseCell that is not clickable. The phase name goes in the
 * first text and both dates, joined by " - ", in the second. The dates are formatted as
 * day.month.year in the device's time zone.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;
import com.elbetec.praxis_app.therapies.views.TherapyPhaseCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A row for one phase of a therapy: its name, and its dates below.
 */
public class TherapyPhaseListInfo extends ListInfo {

	public TherapyPhase phase;

	public TherapyPhaseListInfo(TherapyPhase phase) {
		this.phase = phase;
		this.type = this.getClass().getName();
		this.isClickable = false;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new TherapyPhaseCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof TherapyPhaseCell) {
			((TherapyPhaseCell) view).setTexts(phase.name, date(phase.startDate) + " - " + date(phase.endDate));
		}
	}

	/**
	 * Turns a null result from DateHelper.format into "". A phase without an end date then shows
	 * "start - " with nothing after the dash.
	 */
	private static String date(Date date) {
		String s = DateHelper.format(date, "dd.MM.yyyy", Locale.GERMANY, TimeZone.getDefault());
		return s == null ? "" : s;
	}
}
