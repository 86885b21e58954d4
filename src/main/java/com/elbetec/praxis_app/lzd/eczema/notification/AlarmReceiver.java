/*
 * Receives the reminder alarms set by NotificationService and posts a notification titled by the
 * message id, which opens the services tab when tapped. A missing id or a deleted logbook stops
 * delivery.
 */
package com.elbetec.praxis_app.lzd.eczema.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.core.Res;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.logbook.model.Logbook;

public
class AlarmReceiver extends BroadcastReceiver
{
/**
 * Same id string as the channel that NotificationService creates.
 */
public static final String PRIMARY_CHANNEL_ID = "ecz_notification_channel";
/**
 * Set in onReceive; deliverNotification relies on onReceive having run first.
 */
public NotificationManager mNotificationManager;

public String lb_uid;

/* -------------------------------------------------------------------------- */

public
void deliverNotification(Context context, String lb_uid, String message_id, int notif_id)
{
    // -1 is the default when the intent carries no notification id.
    if (notif_id == -1) {
        return;
    }

    // For a logbook that no longer exists, any shown notification with this id is cancelled and
    // nothing new is posted.
    if (Logbook.loadLZDLogbook(lb_uid) == null) {
        this.mNotificationManager.cancel(notif_id);
        return;
    }

    Intent contentIntent = new Intent(context, TabActivity.class);
    contentIntent.putExtra("tab_to_open", "services");
    // The flags travel as an int extra named flags, not as flags on the intent itself.
    contentIntent.putExtra("flags", (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    // Using notif_id as request code keeps a separate tap intent for each notification id.
    PendingIntent contentPendingIntent =
            PendingIntent.getActivity
                    (context, notif_id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID)
            .setColor(context.getResources().getColor(R.color.orange))
            .setSmallIcon(R.drawable.nn_status_icon_tx)
            .setContentTitle(Res.getString(message_id))
            .setContentText(Res.getString(""))
            .setContentIntent(contentPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true);

    Notification me = builder.build();

    // Posting again with the same id replaces the earlier notification.
    this.mNotificationManager.notify(notif_id, me);
}

/* --------------------------------------------------------------------------- */

@Override
public
void onReceive(Context context, Intent intent)
{
    this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    this.lb_uid = intent.getStringExtra("logbook_id");

    int notif_id = intent.getIntExtra("notif_id", -1);

    String message_id = intent.getStringExtra("message_id");

    this.deliverNotification(context, this.lb_uid, message_id, notif_id);
}


/* --------------------------------------------------------------------------- */

}
