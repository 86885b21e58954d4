package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: the real one needs the project's Google services
 * configuration and Google's servers. Here there is nothing to set up.
 */
public class FirebaseApp {

    /**
     * Always gives a new app, while Firebase gives null when the context's resources hold no
     * configuration.
     */
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
