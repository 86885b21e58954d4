/*
 * Stores strings in the app's ordinary preferences, encrypting each value with a key from
 * ChatAndroidKeystore. It also moves values out of an older EncryptedSharedPreferences file named
 * "mksesp". getInstance lazily opens that older store. migrateKeyFromOldSystem reads one key from
 * it, rewrites the value through saveSecureString, and then removes it from the old store. Reads,
 * saves and removals report failure through default or false return values rather than exceptions.
 */
package com.elbetec.praxis_app.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptedSharedPrefService {

    public static final String TAG = "EncryptedSharedPrefService";

    private Context appContext;
    /**
     * Static, so every service object shares one old-store handle. volatile lets threads that
     * check it outside the lock see a fully built object.
     */
    private static volatile EncryptedSharedPreferences instance;

    private final Object lock = new Object();

    /**
     * Returns null when creation fails. instance stays null, so the next call tries again.
     */
    public EncryptedSharedPreferences getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    try {
                        MasterKey masterKey =
                            new MasterKey.Builder(appContext)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();

                        // Key names are encrypted deterministically with AES256-SIV, so contains
                        // and getString can find a key by name; values use AES256-GCM.
                        instance =
                            (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                                appContext,
                                "mksesp",
                                masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                            );
                    } catch (GeneralSecurityException | IOException e) {
                        Log.e(TAG, "Error creating EncryptedSharedPreferences instance", e);
                        instance = null;
                    }
                }
            }
        }
        return instance;
    }

    public EncryptedSharedPrefService(Context context) {
        // Keeps only the application context, so the service does not hold on to whatever Activity
        // or other context created it.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Values stored here are ciphertext produced by ChatAndroidKeystore. Key names are stored as
     * given.
     */
    private SharedPreferences getNormalSharedPreferences() {
        return PreferenceStore.getPreferences(appContext);
    }

    /**
     * A missing key returns the default, and so does any decryption error, for example for a value
     * not written by saveSecureString. The error is logged.
     */
    public String getSecureString(String key, String defaultValue) {
        try {
            SharedPreferences prefs = getNormalSharedPreferences();
            String encryptedString = prefs.getString(key, null);

            if (encryptedString == null) {
                return defaultValue;
            } else {
                return ChatAndroidKeystore.decrypt(encryptedString, ChatAndroidKeystore.getOrCreateKey());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting or retrieving string for key: " + key, e);
            return defaultValue;
        }
    }

    /**
     * Returns false when the old store cannot be opened or read, or when saving or removal fails.
     * Returns true when there was nothing to move, when the value moved, or when a null value was
     * dropped. The new copy is written before the old one is deleted, so a failure in between
     * leaves the value in both stores instead of losing it.
     */
    public boolean migrateKeyFromOldSystem(String key) {
        EncryptedSharedPreferences preferences = this.getInstance();
        Log.d(TAG, "migrateKeyFromOldSystem: " + key);
        if (preferences == null) {
            Log.e(TAG, "Old EncryptedSharedPreferences instance is null. Cannot migrate key: " + key);
            return false;
        }

        if (!preferences.contains(key)) {
            Log.i(TAG, "Key '" + key + "' not found in old EncryptedSharedPreferences. No migration needed for this key.");
            return true;
        }

        String valueFromOldSystem;
        try {
            valueFromOldSystem = preferences.getString(key, null);
        } catch (Exception e) {
            Log.e(TAG, "Error reading (and decrypting) value from old EncryptedSharedPreferences for key: " + key, e);
            return false;
        }

        if (valueFromOldSystem != null) {
            Log.d(TAG, "Migrating key: '" + key + "' from old system.");
            if (saveSecureString(key, valueFromOldSystem)) {
                try {
                    // apply writes to disk asynchronously, so only errors raised while editing are
                    // caught here.
                    preferences.edit().remove(key).apply();
                    Log.i(TAG, "Successfully migrated key: '" + key + "' and removed from old system.");
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Key '" + key + "' migrated, but failed to remove from old system.", e);
                    return false;
                }
            } else {
                Log.e(TAG, "Failed to save key: '" + key + "' to new system during migration.");
                return false;
            }
        } else {
            Log.w(
                TAG,
                "Key '" + key + "' existed in old prefs but returned null string value. Removing from old system."
            );
            try {
                preferences.edit().remove(key).apply();
            } catch (Exception e) {
                Log.e(
                    TAG,
                    "Failed to remove key '" + key + "' (with null value) from old system.",
                    e
                );
                return false;
            }
            return true;
        }
    }

    /**
     * Removes only from the new plain store; any copy in the old encrypted store stays. It returns
     * true even when the key was absent.
     */
    public boolean removeSecureString(String key) {
        try {
            SharedPreferences prefs = getNormalSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error removing key: " + key + " from normal SharedPreferences", e);
            return false;
        }
    }

    /**
     * Overwrites any existing value for the key. true means the edit was applied in memory; apply
     * finishes the disk write asynchronously.
     */
    public boolean saveSecureString(String key, String value) {
        Log.d(TAG, "saveSecureString: " + key);
        if (value == null) {
            Log.w(TAG, "Attempted to save null value for key: " + key + ". Not saving.");
            return false;
        }

        try {
            String encryptedString = ChatAndroidKeystore.encrypt(value, ChatAndroidKeystore.getOrCreateKey());
            SharedPreferences prefs = getNormalSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, encryptedString);
            editor.apply();
            Log.d(TAG, "saveSecureString succeeded for key: " + key);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting or saving string for key: " + key, e);
            return false;
        }
    }
}
