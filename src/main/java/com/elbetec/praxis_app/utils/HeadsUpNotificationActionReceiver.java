/*
 * Reacts to a call notification's action by stopping HeadsUpNotificationService and removing its
 * notification.
 */
package com.elbetec.praxis_app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Takes the answer to a video-call notification: any answer ends the ringing notification and its
 * service (accepting opens the call screen through the notification's own activity intent).
 */
public class HeadsUpNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the response extra are ignored, and nothing is stopped for them.
        if (intent.getStringExtra(HeadsUpNotificationService.CALL_RESPONSE_ACTION_KEY) == null) {
            return;
        }
        context.stopService(new Intent(context, HeadsUpNotificationService.class));
        // Uses the service's own notification id, so that id must stay shared between the two
        // classes.
        NotificationManagerCompat.from(context).cancel(HeadsUpNotificationService.VS_NOTIFICATION_ID);
    }
}
