package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (Google's servers can't be had here): events go to the log.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs the event here; the real SDK uploads it.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + (params != null ? " " + params : ""));
    }
}
