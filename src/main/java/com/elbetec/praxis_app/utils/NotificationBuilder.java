/*
 * Posts the app's notifications and merges every message added since the last clearMessages into
 * one notification. Each notify call appends its message and wraps the target intent with its
 * parent stack in a one-shot PendingIntent. It then picks a big-text layout for a single message
 * or an inbox layout listing all of them, and creates the notification channel if it is missing.
 * It posts under one fixed ID, so the new notification replaces the previous one. A shared
 * instance comes from getInstance or injectInstance.
 */
package com.elbetec.praxis_app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core.Res;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationBuilder {
    private final static String NOTIFICATION_CHANNEL_ID = "my_notification_channel";
    private static final String TAG = "NotificationBuilder";
    static NotificationBuilder instance = null;
    private static Object lock = new Object();

    /**
     * Alternating off and on durations in milliseconds, starting with a delay: wait 200, vibrate
     * 200, pause 200; applied only when the channel is created.
     */
    public static long[] VIBRATION_PATTERN = {200, 200, 200};


    /**
     * Grows with every notify call and is emptied only by clearMessages.
     */
    private List<String> messages = new ArrayList<>();

    public void clearMessages() {
        messages = new ArrayList<String>();
    }

    public void notify(String message, Intent resultIntent, Context context) {
        notify(context.getString(R.string.app_name), message, resultIntent, context);
    }

    public void notify(String header, String message, Intent resultIntent, Context context) {
        notify(header, message, resultIntent, context, true, true);
    }

    // todo resultintent type (class)
    public void notify(String header, String message, Intent resultIntent, Context context, boolean playSound, boolean vibration) {
        // Added before the layout choice, so the count below includes this message.
        messages.add(message);

        if (resultIntent == null) {
            resultIntent = createIntent(context);
        }
        // Sets the action on the passed-in Intent object itself, also when the caller supplied it.
        resultIntent.setAction("hello.android.developers");


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        resultIntent.putExtra("extra_navigation_type", "navigation_up");

        // The request code is the current time truncated to int, so successive calls normally get
        // separate PendingIntents; FLAG_ONE_SHOT lets each be used once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                (int) System.currentTimeMillis(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);


        Log.d(TAG, "notis: " + messages.toString());
        // Example: after three calls without clearMessages, the inbox shows three lines and the
        // summary reads "3 " followed by the localized message name.
        if (messages.size() == 1) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(message);
            notiBuilder.setStyle(bigText);
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (String messageLong : messages) {
                inboxStyle.addLine(messageLong);
            }

            inboxStyle.setSummaryText(messages.size() + " " + Res.getString("notification_message_name")).setBigContentTitle(header);

            notiBuilder.setGroup("praxis_app");
            notiBuilder.setGroupSummary(true);
            notiBuilder.setNumber(messages.size());
            notiBuilder.setStyle(inboxStyle);
        }

        notiBuilder.setColor(context.getResources().getColor(R.color.gold));

        notiBuilder.setSmallIcon(R.drawable.ic_notification_black);

        notiBuilder.setContentTitle(header);
        notiBuilder.setContentText(message);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = Res.getString("app_name");

        // A channel's sound and vibration are fixed once it exists, so playSound and vibration
        // only take effect on the call that creates the channel.
        if (notManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            // если канала не существует, то пересоздаем его (работа в фоновом режиме)
            Log.d(TAG, "creating notification channel");
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setDescription("");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (vibration) {
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(VIBRATION_PATTERN);
            }
            if (playSound) {
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            }

            notManager.createNotificationChannel(mChannel);

        }
        // Send the notification. We'll use the same ID so we can update it.
        notManager.notify(100500, notiBuilder.build());
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Created on the first call; after injectInstance, this returns the injected object instead.
     */
    public static NotificationBuilder getInstance() {
        if (instance == null)
            instance = new NotificationBuilder();
        return (instance);
    }


    public static void injectInstance(NotificationBuilder notificationBuilder) {
        instance = notificationBuilder;
    }


}
