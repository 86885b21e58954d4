package com.elbetec.praxis_app.account;

import android.util.Log;

import com.elbetec.praxis_app.utils.Utils;

import app.storage.PreferenceStore;

@Deprecated
public final class AccountInfo {
    private static final String TAG = "acc";    // account info

    // shared preference values
    private static final String PREFS_USER_ID = "user_id";
    private static final String PREFS_USER_TOKEN = "token";
    private static final String PREFS_MOBILE_ID = "prefs_mobile_id";
    private static final String PREFS_READY = "registration_ready";

    // push notification registration
    private static final String REG_ID = "registration_id";

    // singleton instance
    private static class InstanceHolder {
        /**
         * The holder class is loaded on first getInstance() call, giving lazy, thread-safe
         * creation without locking.
         */
        public static final AccountInfo instance = new AccountInfo();
    }
    public static AccountInfo getInstance() { return InstanceHolder.instance; }

    private AccountInfo() {}

    /** Get the user's stored account information.
     * <p>
     * Make sure to use setters to change the account information rather
     * than writing directly to SharedPreferences.
     *
     * @return credentials with userId null if never signed in
     */
    public UserCredentials getCredentials() {
        // Each field may be null independently, since every read defaults to null. A null user id
        // means the user never signed in.
        return new UserCredentials(
                PreferenceStore.getDefaultPreferences().getString(PREFS_USER_ID, null),
                PreferenceStore.getDefaultPreferences().getString(PREFS_USER_TOKEN, null),
                PreferenceStore.getDefaultPreferences().getString(PREFS_MOBILE_ID, null));
    }

    public boolean getPref(String key) {
        // Missing keys read as false.
        return PreferenceStore.getDefaultPreferences().getBoolean(key, false);
    }

    public String getRegistrationId() {
        // first check if key is stored locally
        String localRegistrationKey = PreferenceStore.getEncryptedSharedPreferences2().getString(REG_ID, "");
        // An empty string counts as "not stored", so an empty id saved by setRegistrationId is
        // treated like a missing one and the legacy store is checked.
        if (!localRegistrationKey.isEmpty()) {
            return localRegistrationKey;
        }

        // no key found, check if still stored in old location
        String legacyRegistrationKey = PreferenceStore.getDefaultPreferences().getString(REG_ID, "");
        if (!legacyRegistrationKey.isEmpty()) {
            // found old registration id, move it to the new location
            Utils.migrateToEncryptedSharedPreferences(REG_ID);
        }

        // Returns the legacy value even after starting a migration, so the caller gets the id on
        // this call too. An empty string means no id in either store.
        return legacyRegistrationKey;
    }

    public boolean isLoggedIn() {
        // This reads only the readiness flag, not the stored credentials, so it can be true while
        // the user id is still null.
        return getPref(PREFS_READY);
    }

    public void logIn() {
        setPref(PREFS_READY, true);
    }

    /** Store user's account information to Shared Preferences
     *
     * @param credentials user credentials
     * @return this object for chaining
     */
    public AccountInfo setCredentials(UserCredentials credentials) {
        // apply() writes asynchronously, and all three fields go in one edit so a reader never
        // sees a partly updated set.
        PreferenceStore.getDefaultPreferences().edit()
                .putString(PREFS_USER_ID, credentials.getUserId())
                .putString(PREFS_USER_TOKEN, credentials.getToken())
                .putString(PREFS_MOBILE_ID, credentials.getMobileId())
                .apply();
        return this;
    }

    public void setPref(String key, boolean value) {
        PreferenceStore.getDefaultPreferences().edit()
                .putBoolean(key, value)
                .apply();
    }

    public void setRegistrationId(String registrationId) {
        // reg id used to be stored in PreferenceStore.getDefaultPreferences(), and we moved it
        // to PreferenceStore.getEncryptedSharedPreferences2()
        Log.d(TAG, "storing push token locally: " + registrationId);
        PreferenceStore.getEncryptedSharedPreferences2().edit().putString(REG_ID, registrationId).apply();
    }
}
