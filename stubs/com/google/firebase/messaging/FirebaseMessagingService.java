package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService: a plain Service. The host delivers a push by
 * calling onMessageReceived with a RemoteMessage, and a new token with onNewToken.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
