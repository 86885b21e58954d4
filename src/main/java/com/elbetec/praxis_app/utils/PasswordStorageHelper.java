package com.elbetec.praxis_app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An helper class for secure storage of user password
 *
 */
public class PasswordStorageHelper {

    /**
     * Log tag for the outer class; the Keystore-backed class defines its own.
     */
    private static final String LOG_TAG = "ks:";
    /**
     * Replaced in the constructor by one of the two implementations; never null once construction
     * has returned.
     */
    private PasswordStorageImpl passwordStorage = null;

    /**
     * This class provide secure methods for storing sensible information about the user (his password for example)
     * The data is stored with a Keystore-backed implementation. If that implementation cannot be
     * initialised, the data is saved in SharedPreferences without encryption.
     * @param context the context used to access the preferences
     */
    public PasswordStorageHelper(Context context) {
        // Use Keystore
        passwordStorage = new PasswordStorageHelper_SDK18();
        boolean res = false;
        // Any exception from init counts as a failed init, so the unencrypted fallback below is
        // used.
        try {
            res = this.passwordStorage.init(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, "PasswordStorage initialisation error:" + e.getMessage(), e);
            res = false;
        }

        // Fallback: store password in SharedPreference without encryption
        if (!res && passwordStorage instanceof PasswordStorageHelper_SDK18) {
            // The fallback writes to the same preferences file that the Keystore-backed class
            // reads as oldPreferences. On a later successful Keystore init, string entries written
            // here are moved into the encrypted file and then cleared.
            passwordStorage = new PasswordStorageHelper_SDK16();
            // The result is ignored because this implementation's init always returns true.
            passwordStorage.init(context);
        }
    }


    /**
     * Retrieve the data from the secure storage using a given key
     * @param key the key used when saving the data
     * @return The data saved or null if an error occurred
     */
    public byte[] getData(String key) {
        // Returns null both when nothing is stored under the key and when reading fails.
        return this.passwordStorage.getData(key);
    }


    /**
     * Allow removing the given data from the secure storage
     * @param key the key of the data to remove
     */
    public void remove(String key) {
        this.passwordStorage.remove(key);
    }


    /**
     * Save the given data to the secure data and retrieve it with the given key
     * @param key The key to use to retrieve the data
     * @param data The data to save
     */
    public void setData(String key, byte[] data) {
        this.passwordStorage.setData(key, data);
    }


    /**
     * init must run before any other method, because the implementations only assign their
     * preferences there.
     */
    private interface PasswordStorageImpl {
        byte[] getData(String key);
        void remove(String key);
        void setData(String key, byte[] data);
        boolean init(Context context);
    }


    /**
     * This class is used to store data in SharedPreferences without encryption.
     * Used when the Keystore-backed implementation could not be initialised.
     */
    private static class PasswordStorageHelper_SDK16 implements PasswordStorageImpl {

        private SharedPreferences preferences;

        @Override
        public byte[] getData(String key) {
            String strGot = this.preferences.getString(key, null);
            if (strGot == null) {
                return null;
            }

            // Base64.DEFAULT matches the encoding used in setData, including its line breaks.
            final byte[] byteGot = Base64.decode(strGot, Base64.DEFAULT);
            return byteGot;
        }

        @Override
        public void remove(String key) {
            final SharedPreferences.Editor editor = this.preferences.edit();
            editor.remove(key);
            // commit writes synchronously. Its boolean result is not checked.
            editor.commit();
        }

        @Override
        public void setData(String key, byte[] data) {
            // A null value leaves any existing entry under the key unchanged.
            if (data == null) {
                return;
            }

            final String strToStore = Base64.encodeToString(data, Base64.DEFAULT);
            final SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(key, strToStore);
            editor.commit();
        }

        @Override
        public boolean init(Context context) {
            // The file name must stay equal to the one in the Keystore-backed init, or migration
            // finds nothing.
            preferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);
            return true;
        }
    }


    /**
     * Keystore-backed implementation of PasswordStorage.
     * Use keystore to store data encrypted in SharedPreferences
     */
    private static class PasswordStorageHelper_SDK18 implements PasswordStorageImpl {

        private static final String LOG_TAG = "PasswordStorageHelper_SDK18";
        private SharedPreferences preferences;
        /**
         * The source of the one-time migration into the encrypted preferences.
         */
        private SharedPreferences oldPreferences;
        private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        private static final String KEY_ALGORITHM_RSA = "RSA";
        private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
        /**
         * Set only by init; all key lookups use it.
         */
        private String alias = null;

        private static byte[] decrypt(PrivateKey privateKey, String encryptedData) throws InvalidKeyException, NoSuchAlgorithmException,
                BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            // A missing entry passes through as null without touching the cipher.
            if (encryptedData == null) return null;

            byte[] encryptedDataBuffer = Base64.decode(encryptedData, Base64.DEFAULT);

            // RSA with PKCS#1 v1.5 padding encrypts a single block. The input may be at most the
            // key size minus 11 bytes; for a 2048-bit key that is 245 bytes.
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] decryptedData = cipher.doFinal(encryptedDataBuffer);

            return decryptedData;
        }

        @SuppressLint("TrulyRandom")
        private static String encrypt(PublicKey publicKey, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
            Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Data longer than one RSA block throws IllegalBlockSizeException. In setData that
            // exception leaves the value unsaved.
            byte[] encryptedData = cipher.doFinal(data);
            String encryptedDataString = Base64.encodeToString(encryptedData, Base64.DEFAULT);

            return encryptedDataString;
        }

        /**
         * Try to initialize EncryptedSharedPreferences for storing encrypted data.
         */
        private void initializeEncryptedSharedPreferences(Context context) {
            try {
                // The MasterKey is a separate Keystore key from the RSA pair under alias.
                this.preferences = EncryptedSharedPreferences.create(
                        context,
                        "secure_prefs",
                        new MasterKey.Builder(context)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception e) {
                // Failure is only logged. this.preferences keeps its previous value (null), so
                // init fails and the helper falls back to unencrypted storage.
                Log.e(LOG_TAG, "Error initializing EncryptedSharedPreferences", e);
            }
        }

        /**
         * Migrate data from old SharedPreferences to new EncryptedSharedPreferences.
         */
        private void migrateDataIfNecessary() {
            Map<String, ?> oldData = oldPreferences.getAll();

            // After the first migration the old file is empty, so later inits skip this block.
            if (!oldData.isEmpty()) {
                // Only string values are migrated
                for (Map.Entry<String, ?> entry : oldData.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Non-string entries are not copied, but the clear below still removes them.
                    // The fallback's plain Base64 values are stored encrypted, as setData does.
                    if (value instanceof String) {
                        setData(key, Base64.decode((String) value, Base64.DEFAULT));
                    }
                }

                // Deleting old data
                oldPreferences.edit().clear().apply();

                Log.d(LOG_TAG, "Data migration completed.");
            }
        }

        @Override
        public byte[] getData(String key) {
            KeyStore keyStore = null;

            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

                // When nothing is stored under the key, decrypt returns null and the key stays in
                // place.
                String encryptedData = this.preferences.getString(key, null);

                byte[] decryptedData = decrypt(privateKey, encryptedData);

                return decryptedData;
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
                // Drop the entry that cannot be read; the key pair and the other values stay
                try {
                    if (keyStore != null) {
                        remove(key);
                    }
                } catch (Exception ignored) {

                }
                // Callers cannot tell a failure apart from a missing entry.
                return null;
            }
        }

        @Override
        @SuppressLint({"NewApi", "TrulyRandom"})
        public boolean init(Context context) {
            // Same file name as the unencrypted implementation, so its values are migrated.
            oldPreferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);

            // Every stored value is tied to the key pair under this alias. Changing the alias
            // leaves existing values undecryptable.
            alias = "ki";

            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                // getKey returns null when no entry exists under the alias, which leads to key
                // generation below.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

                // Key and certificate already exist: no key pair has to be generated
                if (
                        privateKey != null &&
                        keyStore.getCertificate(alias) != null &&
                        keyStore.getCertificate(alias).getPublicKey() != null
                ) {
                    // An existing, complete pair is reused. Generating a new one would replace it
                    // and orphan the stored values.
                    initializeEncryptedSharedPreferences(context);
                    migrateDataIfNecessary();
                    return this.preferences != null;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error initializing Keystore", e);
                // false makes the helper fall back to unencrypted storage.
                return false;
            }

            // The key's allowed padding must match the PKCS1 padding in RSA_ECB_PKCS1_PADDING, or
            // initialising the cipher with the private key fails.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();

            try {
                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyGenerator.initialize(spec);
                // The generated pair is stored in AndroidKeyStore under alias; the returned object
                // is not needed.
                keyGenerator.generateKeyPair();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
                Log.e(LOG_TAG, "Error generating key pair", e);
                // Attempt to reset the Keystore if an error occurs
                try {
                    // keyStore is always assigned here, since any failure to obtain it already
                    // returned false.
                    keyStore.deleteEntry(alias);
                } catch (Exception ignored) {

                }
                return false;
            }


            // Optional: Check if hardware-backed Keystore is supported
            try {
                // This check only logs. Its failure does not change the result of init.
                PrivateKey key = (PrivateKey)keyStore.getKey(alias, null);
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                boolean hardwareSupported = keyInfo.isInsideSecureHardware();
                Log.d(LOG_TAG, "Hardware-Backed Keystore Supported: " + hardwareSupported);
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeySpecException | NoSuchProviderException e) {
                Log.e(LOG_TAG, "Error checking hardware-backed Keystore support", e);
                // Log error but do not return false
            }

            // Call initializeEncryptedSharedPreferences() and migrateDataIfNecessary()
            initializeEncryptedSharedPreferences(context);
            // Encrypted preferences must exist before migration writes into them.
            migrateDataIfNecessary();

            return this.preferences != null;
        }

        @Override
        public void remove(String key) {
            // Removes the entry from the encrypted file only; the old unencrypted file is not
            // touched.
            final SharedPreferences.Editor editor = this.preferences.edit();
            editor.remove(key);
            editor.commit();
        }

        @Override
        public void setData(String key, byte[] data) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);

                // Check if the certificate for the key alias exists
                if (keyStore.getCertificate(alias) == null) {
                    // Without a certificate nothing is written, and no error is reported.
                    return;
                }

                // Get the public key associated with the stored key alias
                PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

                // If the public key doesn't exist, return
                if (publicKey == null) {
                    Log.d(LOG_TAG, "Error: Public key was not found in Keystore");
                    return;
                }

                // Encrypt the data using the public key
                String encryptedData = encrypt(publicKey, data);

                // Store the encrypted data in EncryptedSharedPreferences
                final SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString(key, encryptedData);
                editor.commit();

                return;

            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException |
                     BadPaddingException | KeyStoreException |
                     CertificateException | IOException e) {
                // Drop the entry's old value, which the new one could not replace; the key pair
                // and the other values stay
                try {
                    if (keyStore != null) {
                        remove(key);
                    }
                } catch (Exception ignored) {

                }
                return;

            }
        }
    }
}
