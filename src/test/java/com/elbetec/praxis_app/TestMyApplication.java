package com.elbetec.praxis_app;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The app as the Robolectric host starts it (Robolectric takes a Test-prefixed Application of the
 * manifest's): the device's AndroidKeyStore is registered first, as a device has it.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
