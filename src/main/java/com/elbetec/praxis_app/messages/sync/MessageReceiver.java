/*
 * Any broadcast, whatever its action, fetches AppMessageService from the service locator and calls
 * sync on it; the action is only logged.
 */
package com.elbetec.praxis_app.messages.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.services.AppMessageService;

/**
 * Triggers a message sync when a broadcast is received
 */
public class MessageReceiver extends BroadcastReceiver {

    private static final String TAG = "msg: sync: inf:";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The thread is logged to show which thread sync is started from.
        Log.d(TAG, "received with action: " + intent.getAction()+" thread: " +Thread.currentThread());
        AppMessageService amService = ServiceLocator.getInstance().getService(AppMessageService.class);
        amService.sync();
    }
}
