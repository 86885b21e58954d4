package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real token comes from Google's
 * servers. Here the device's token is made once per process; the host that delivers pushes
 * (start command, tests) may hand out a new one with setToken, as Google's servers do when a
 * token is refreshed (and then calls the service's onNewToken).
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private volatile String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Gives an already completed task; the real one completes after contacting the servers.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public void setToken(String token) {
        this.token = token;
    }
}
