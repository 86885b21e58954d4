/*
 * Wraps Firebase Analytics and Crashlytics behind simple logging calls. Every event overload
 * funnels into logEvent(String, Bundle) with its parameters in a Bundle, while logError and
 * logForError go to Crashlytics as recorded exceptions and log lines.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.core.Res;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseService {
    private static final String TAG = "firebase:";
    final private FirebaseAnalytics mFirebaseAnalytics;
    final private FirebaseCrashlytics mFirebaseCrashlytics;


    public void logEvent(String eventName, Bundle params) {
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Puts a single string parameter; e.g. ("Error writing bitmap to pipe", "error", message)
     * becomes one bundle entry error=message.
     */
    public void logEvent(String eventName, String paramName, String paramValue) {
        Bundle params = new Bundle();
        params.putString(paramName, paramValue);
        logEvent(eventName, params);
    }


    public FirebaseService(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Separate from the constructor, which already obtains the Analytics and Crashlytics
     * instances.
     */
    public void init(Context applicationContext) {
        FirebaseApp.initializeApp(applicationContext);
    }

    public void logError(Throwable t) {
        mFirebaseCrashlytics.recordException(t);
    }

    public void logEventWithVersion(String event) {
        Bundle params = new Bundle();
        params.putString("clientId", Res.getString("client_id"));
        params.putString("appVersion", "3.2.9104");
        // Sends Build.VERSION.CODENAME, the development codename, not the release number or SDK
        // level.
        params.putString("osVersion", Build.VERSION.CODENAME);
        logEvent(event, params);
    }

    public void logForError(String msg) {
        // Adds a message to the Crashlytics log, which is attached to later crash or exception
        // reports rather than sent on its own.
        mFirebaseCrashlytics.log(msg);
    }

    /**
     * Same parameters as logEventWithVersion plus appState.
     */
    public void logLogoutAttempt(String state, String event) {
        Bundle params = new Bundle();
        params.putString("appState", state);
        params.putString("clientId", Res.getString("client_id"));
        params.putString("appVersion", "3.2.9104");
        params.putString("osVersion", Build.VERSION.CODENAME);
        logEvent(event, params);
    }
}
