/*
 * Handles an internal alert broadcast by re-arming the reminder alarms and then posting a
 * notification. The message comes from the "message" extra, or the app name when it is missing. If
 * "launchClassName" resolves to a class, the notification gets a launch intent that carries every
 * extra of the alert plus "clear_notifications".
 */
package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.Res;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

public class InternalAlertListener extends BroadcastReceiver {
	private static final String TAG = "Reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "internal alert received");

		// Alarms are re-armed on every alert, before the notification is built.
		ReminderManager.instance.setAlarms();
		
		String message = intent.getStringExtra("message");
		if (message==null) {
			message = Res.getString("app_name");
		}
		String launchClassName = intent.getStringExtra("launchClassName");
		Intent launchIntent = null;

		if (launchClassName != null) {
			Class<?> launchCls = Utils.newClass(launchClassName);

			if (launchCls != null) {
				launchIntent = new Intent(MyApplication.getAppContext(), launchCls);
				launchIntent.putExtras(intent);
				launchIntent.putExtra("clear_notifications", true);
				// The "flags" extra defaults to 0, so no flags are added when it is absent.
				launchIntent.addFlags(intent.getIntExtra("flags", 0));
			}
		}
		// launchIntent stays null when no class name was sent or it did not resolve.
		NotificationBuilder.getInstance().notify(message, launchIntent, context);
	}
}
