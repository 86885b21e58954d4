/*
 * Tracks screen on/off broadcasts in the static isScreenOn flag and republishes the state through
 * AppMessageService as a "screen_backlight" event whose payload is "on" or "off". Any other action
 * leaves the flag unchanged but still logs and posts the current value.
 */
package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

public class ScreenListener extends BroadcastReceiver {
	private static final String TAG = "MyApplication";
	
	/**
	 * Shared static state that starts true and changes only in onReceive.
	 */
	public static boolean isScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// A null action returns before anything is posted.
		if (action == null) return;

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			isScreenOn = false;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			isScreenOn = true;
		}		
		Log.d(TAG, "screen is " + (isScreenOn? "on" : "off"));

		AppMessageService appMessageService = ServiceLocator.getInstance().getService(AppMessageService.class);
		appMessageService.post(
			new AppMessageEvent(isScreenOn ? "on" : "off").type("screen_backlight"));
	}
}
