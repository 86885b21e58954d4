/*
 * Shows an incoming video-consultation call as a heads-up notification when started with an FCM
 * data bundle. onStartCommand reads the bundle from FCM_DATA_KEY and builds broadcast
 * PendingIntents to HeadsUpNotificationActionReceiver for the Ablehnen and Schon da buttons. It
 * adds an activity PendingIntent chosen by receiveCallActionIntent for the full-screen and OK
 * actions, ensures the channel exists and posts under VS_NOTIFICATION_ID. Then it schedules
 * stopSelf after 60 seconds. Without a bundle nothing is posted, but the channel and the stop
 * timer are still set up.
 */
package com.elbetec.praxis_app.utils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSScreeningCallActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

/**
 * This class is handling Heads Up Notification
 */
public class HeadsUpNotificationService extends Service {
    /**
     * Keys and action values for the action intents: each stores one of the *_ACTION values under
     * CALL_RESPONSE_ACTION_KEY and the FCM bundle under FCM_DATA_KEY.
     */
    public static final String FCM_DATA_KEY = "praxisapp.monks.de.fcm_data_key";
    public static final String CALL_CANCEL_ACTION = "praxisapp.monks.de.call_cancel_action_key";
    public static final String CALL_RECEIVE_ACTION = "praxisapp.monks.de.call_receive_action_key";
    public static final String ALREADY_CANCEL_ACTION = "praxisapp.monks.de.call_already_action_key";
    public static final String CALL_RESPONSE_ACTION_KEY = "praxisapp.monks.de.call_response_action_key";
    /**
     * Every call notification uses this one id, so a new call replaces the previous one; it is
     * also passed to the launched activity as notificationId.
     */
    public static final int VS_NOTIFICATION_ID = 120;
    private static final long[] VIBRATION_PATTERN = {0, 400, 800, 600, 800, 800, 800, 1000, 800, 1200, 800};
    public static final String TAG = "HeadsUpNotificationService";

    /**
     * Must match between createChannel and the builder; a notification posted to a channel id that
     * does not exist is not shown on Android 8 and later.
     */
    private final String CHANNEL_ID = "Videosprechstunde";
    private final String CHANNEL_NAME = "Videosprechstunde";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notificationToShow = null;
        Bundle data = null;
        // The bundle is read only when the intent has extras; a restart with a null intent leaves
        // data null.
        if (intent != null && intent.getExtras() != null) {
            data = intent.getBundleExtra(FCM_DATA_KEY);
            Log.d(TAG, "data "+data.toString());
        }

        try {
            // Default broadcast intent; when a bundle is present it is replaced below by the
            // activity intent from receiveCallActionIntent.
            Intent cancelCallIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            cancelCallIntent.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_RECEIVE_ACTION);
            cancelCallIntent.putExtra(FCM_DATA_KEY, data);
            cancelCallIntent.setAction("RECEIVE_CALL");

            if (data != null) {
                cancelCallIntent = receiveCallActionIntent(data);
            }

            Intent receiveCallIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            receiveCallIntent.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_CANCEL_ACTION);
            receiveCallIntent.putExtra(FCM_DATA_KEY, data);
            receiveCallIntent.setAction("CANCEL_CALL");

            Intent alreadyIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
            alreadyIntent.putExtra(CALL_RESPONSE_ACTION_KEY, ALREADY_CANCEL_ACTION);
            alreadyIntent.putExtra(FCM_DATA_KEY, data);
            alreadyIntent.setAction("ALREADY_CALL");


            PendingIntent.getBroadcast(this, 1200, cancelCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Distinct request codes and actions keep the PendingIntents apart;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing match with this call's
            // bundle, and FLAG_IMMUTABLE stops the sender's intent from being altered.
            PendingIntent receiveCallPendingIntent = PendingIntent.getBroadcast(this, 1201, receiveCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent alreadyPendingIntent = PendingIntent.getBroadcast(this, 1202, alreadyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            new Intent(this, OVSLobbyActivity.class);
            // Wraps cancelCallIntent, which is the activity intent when a bundle exists; it serves
            // both as the full-screen intent and as the OK action.
            PendingIntent acceptCallPendingIntent = PendingIntent.getActivity(this, 1200, cancelCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Called on every start; creating a channel whose id already exists does not reset
            // settings the user changed.
            createChannel();

            NotificationCompat.Builder builder = null;
            if(data != null) {
                Icon videoIcon = Icon.createWithResource(this, R.drawable.ic_videocam);
                // Maximum priority, the call category and a full-screen intent let it appear as a
                // heads-up or full-screen call; it dismisses itself after 60_000 ms, the same span
                // as the stop timer below.
                builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setDefaults(5)
                        .setContentTitle("Ihre Praxis ruft Sie an")
                        .setContentText("Betreten Sie den Warteraum bitte für die Videosprechstunde")
                        .setSmallIcon(R.drawable.ic_logo_trans_white_24dp).
                        setColor(getResources().getColor(R.color.teal_200))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVibrate(VIBRATION_PATTERN)
                        .setAutoCancel(true)
                        .setLargeIcon(videoIcon)
                        .setBadgeIconType(1)
                        // --- Vollbild-Intent ---
                        .setFullScreenIntent(acceptCallPendingIntent,true)
                        // --- Actions ---
                        .addAction(R.drawable.ic_decline, "Ablehnen", receiveCallPendingIntent)
                        .addAction(R.drawable.ic_logo_trans_white_24dp, "Schon da", alreadyPendingIntent)
                        .addAction(R.drawable.ic_logo_trans_white_24dp, "OK →", acceptCallPendingIntent)
                        .setTimeoutAfter(60_000)
                ;
            }
            if(builder != null ) {
                notificationToShow = builder.build();
            }


            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationToShow != null) {
                notificationManager.notify(VS_NOTIFICATION_ID, notificationToShow);
            }
            // stop the service once the ringing time is over
            Observable.just("cancel_notif").subscribeOn(Schedulers.io()).delay(60L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext((it) -> {
                this.stopSelf();
            }).subscribe();
        } catch (Exception e) {
            // Failures while building or posting, including a missing NotificationManager in
            // createChannel, are only printed.
            e.printStackTrace();
        }
        // START_STICKY lets the system recreate the service with a null intent after killing it;
        // that start posts nothing and only schedules another stop.
        return START_STICKY;
    }

    /**
     * Picks the target for accepting the call. A non-empty token opens
     * ExternalOVSScreeningCallActivity with a direct link built from the token and, when
     * non-empty, the name, plus the token itself; otherwise OVSLobbyActivity opens. E.g. token
     * "t1" with no name gives a link ending in userTAN=t1&agb=1&autoAccept=1.
     */
    private Intent receiveCallActionIntent(Bundle data) {
        String token = data.getString("token");
        Intent receiveCallIntent = null;
        if (token != null && !token.isEmpty()) {
            String name = data.getString("name");
            String url;
            if (name != null && !name.isEmpty()) {
                url = "https://video-consultation.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + name + "&agb=1&autoAccept=1";
            } else {
                url = "https://video-consultation.example/videosprechstunde/patient/direct?userTAN=" + token + "&agb=1&autoAccept=1";
            }
            receiveCallIntent = new Intent(this, ExternalOVSScreeningCallActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes
            // any activities above an existing instance.
            receiveCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            receiveCallIntent.putExtra("external_vs_url", url);
            receiveCallIntent.putExtra("external_vs_token", token);
        } else {
            receiveCallIntent = new Intent(this, OVSLobbyActivity.class);
            receiveCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(TAG, "OVSLobbyActivity Intent");
        }
        receiveCallIntent.putExtra("notificationId",VS_NOTIFICATION_ID);
        return receiveCallIntent;
    }

    public void createChannel() {
        NotificationChannel mChannel = null;

        mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setShowBadge(true);
        mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setDescription("Call Notifications");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(VIBRATION_PATTERN);
        // The default ringtone with voice-communication usage and the ring stream makes the
        // notification ring like a phone call.
        Uri audioUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build();
        mChannel.setSound(audioUri, attrs);


        NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
        // Throws if the manager is missing; when called from onStartCommand this lands in its
        // catch.
        Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
