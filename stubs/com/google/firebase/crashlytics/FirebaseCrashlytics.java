package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (Google's servers can't be had here): reports go to the log.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Only logs here; the real SDK stores it as a non-fatal crash report.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, key + "=" + value);
    }
}
