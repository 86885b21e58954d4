/*
 * Binds a date text and an amount text to a TherapyMessageDetailCell. Both are passed on
 * unchanged, and the row does not respond to taps.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.views.TherapyMessageDetailCell;

/**
 * The detail row of a therapy notification: its date above its amount.
 */
public class TherapyMessageDetailListInfo extends ListInfo {

	public String date;
	public String amount;

	public TherapyMessageDetailListInfo(String date, String amount) {
		this.date = date;
		this.amount = amount;
		this.type = this.getClass().getName();
		// Marks the row as not clickable.
		this.isClickable = false;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new TherapyMessageDetailCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof TherapyMessageDetailCell) {
			((TherapyMessageDetailCell) view).setTexts(date, amount);
		}
	}
}
