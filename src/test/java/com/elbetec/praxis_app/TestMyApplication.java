package com.elbetec.praxis_app;

import androidkeystore.AndroidKeyStoreProvider;
import app.storage.PreferenceStore;
import backend.PracticeBackend;

import java.io.IOException;

/**
 * The app as the Robolectric host starts it (Robolectric takes a Test-prefixed Application of the
 * manifest's): the device's AndroidKeyStore is registered first, as a device has it; then the
 * practice backend stand-in runs on this machine (one per test sandbox) and the app's backend
 * setting ({@code pa_api_base_url}) points at it before the app starts.
 */
public class TestMyApplication extends MyApplication {
    private static PracticeBackend backend;

    /** The backend stand-in the app is pointed at. */
    public static synchronized PracticeBackend backend() {
        if (backend == null) {
            try {
                backend = PracticeBackend.start();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in does not start", e);
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        PreferenceStore.getPreferences(this).edit().putString("pa_api_base_url", backend().baseUrl()).commit();
        super.onCreate();
    }
}
