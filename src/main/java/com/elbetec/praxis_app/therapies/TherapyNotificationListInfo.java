/*
 * Binds one TherapyNotification to a TherapyMessageCell. setupView formats the notification's date
 * as text and passes it along with the amount, which is not changed.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.therapies.views.TherapyMessageCell;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A row for one notification of a therapy: its date above its amount.
 */
public class TherapyNotificationListInfo extends ListInfo {

	public TherapyNotification notification;

	public TherapyNotificationListInfo(TherapyNotification notification) {
		this.notification = notification;
		this.type = this.getClass().getName();
	}

	@Override
	public View createView(ViewGroup parent) {
		return new TherapyMessageCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if (view instanceof TherapyMessageCell) {
			// German pattern with day, month, year and 24-hour time, in the device's time zone.
			// When the format call returns null, the cell gets "".
			String date = DateHelper.format(notification.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault());
			((TherapyMessageCell) view).setTexts(date == null ? "" : date, notification.amount);
		}
	}
}
