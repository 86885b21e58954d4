/*
 * Keeps key ids, public keys and private keys in two SharedPreferences stores: a plain one for
 * flags and older entries, and an encrypted one for current values. Private keys are also
 * encrypted with a symmetric SecretKey from the key store helper, whose alias is derived from the
 * signed-in account. A "_c" flag in the plain store marks a value stored that way. The constructor
 * selects or migrates that secret before any read or write, and every getter fills an in-memory
 * cache that ids and keys share.
 */
package com.elbetec.praxis_app.core.services.crypto;

import android.content.SharedPreferences;
import android.util.Log;

import asymmetric.AsymmetricCryptor;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.Utils;

import app.crypto.AesCrypto;

import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import symmetric.CipherConfig;
import symmetric.KeyStoreHelper;
import symmetric.SymmetricCrypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class SecureStorage {

    /**
     * A single map holds ids, public keys and private keys, so each preference name must be used
     * for one kind only, or the casts in the getters fail.
     */
    private final Map<String, Object> cache = new HashMap<>();

    private final SharedPreferences prefs;
    private final SharedPreferences encryptedPrefs;
    private final SymmetricCrypto crypto;

    /**
     * Fixed once the constructor ends; every private key write and read in this instance uses it.
     */
    private final SecretKey secKey;

    private final AsymmetricCryptor cryptor = new AsymmetricCryptor();
    private final KeyStoreHelper keyStore;
    /**
     * Used both as the key store alias of the secret and as the suffix of the migrated flag.
     */
    private String privateKeyTag;

    public SecureStorage() {

        // keystore
        keyStore = new KeyStoreHelper(MyApplication.getAppContext());
        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        // private key tag
        privateKeyTag = "mks23pa5cppk19";
        // Without a ready account the alias has no user suffix, so keys written then are encrypted
        // under a different secret than those of a later ready account.
        if (account != null && account.isReady) {
            privateKeyTag += account.userId;
        }

        // load unencrypted storage
        prefs = PreferenceStore.getDefaultPreferences();

        // initialize encrypted preferences
        encryptedPrefs = PreferenceStore.getEncryptedSharedPreferences2();

        // check if we need to migrate
        if (needsMigration(privateKeyTag)) {

            // get old secret key
            SecretKey oldKey = getOldSecretKey(privateKeyTag);

            // generate new secret key
            SecretKey newKey = generateNewSecretKey(privateKeyTag);

            // migrate encrypted data
            migrateEncryptedData(oldKey, newKey);

            // set new secret key
            secKey = newKey;
        } else {
            // With no pending migration, the existing secret for this alias is reused, or
            // generated on first use.
            if (!keyStore.containsAlias(privateKeyTag)) {
                secKey = generateNewSecretKey(privateKeyTag);
            } else {
                secKey = keyStore.getKey(privateKeyTag, null);
            }
        }

        // Created last; the migration above builds its own SymmetricCrypto instances because this
        // field is not yet set at that point.
        crypto = new SymmetricCrypto(CipherConfig.DEFAULT);
    }

    /**
     * True when either private key name still has a value in the plain store without its "_c"
     * flag, meaning it has not yet been rewritten with the symmetric secret.
     */
    private boolean checkForOldEncryptedData() {
        for (String key : new String[]{"crypto_patient_private_key", "spare_prk"}) {
            String encryptedData = prefs.getString(key, null);
            boolean encrypted = prefs.getBoolean(key + "_c", false);
            if (encryptedData != null && !encrypted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the alias's secret without a key store password, generating it only when the alias
     * is absent.
     */
    private SecretKey generateNewSecretKey(String privateKeyTag) {
        SecretKey secKey;
        if (!keyStore.containsAlias(privateKeyTag)) {
            secKey = keyStore.generateKey(privateKeyTag, null);
        } else {
            secKey = keyStore.getKey(privateKeyTag, null);
        }
        return secKey;
    }

    /**
     * Works like generateNewSecretKey, but passes a password to the key store helper for both
     * generation and lookup.
     */
    private SecretKey getOldSecretKey(String privateKeyTag) {
        SecretKey secKey;
        if (!keyStore.containsAlias(privateKeyTag)) {
            secKey = keyStore.generateKey(privateKeyTag, "<KEYSTORE_PASSWORD>".toCharArray());
        } else {
            secKey = keyStore.getKey(privateKeyTag, "<KEYSTORE_PASSWORD>".toCharArray());
        }
        return secKey;
    }

    /**
     * Example: if spare_prk fails to decrypt, it stays unflagged in the plain store and
     * checkForOldEncryptedData still returns true. The migrated flag is then not written, so the
     * next construction tries again.
     */
    private void migrateEncryptedData(SecretKey oldKey, SecretKey newKey) {
        // migrate
        String[] keysToMigrate = {"crypto_patient_private_key", "spare_prk"};
        for (String key : keysToMigrate) {
            migratePrivateKey(key, oldKey, newKey);
        }

        // mark as migrated only when nothing is left to migrate
        if (!checkForOldEncryptedData()) {
            prefs.edit().putBoolean("migrated_" + privateKeyTag, true).apply();
        }
    }

    /**
     * Skips names that are already flagged or are empty. On success it writes to the encrypted
     * store, sets the flag and only then drops the plain value, so a value is not removed before
     * its replacement has been handed to the store.
     */
    private void migratePrivateKey(String key, SecretKey oldKey, SecretKey newKey) {
        boolean encrypted = prefs.getBoolean(key + "_c", false);
        String encryptedData = prefs.getString(key, null);

        // nothing to migrate
        if (encryptedData == null || encryptedData.isEmpty() || encrypted) return;

        // decrypt using old key
        try {
            String decryptedData = new SymmetricCrypto(CipherConfig.DEFAULT).decrypt(encryptedData, oldKey);
            String encryptedWithNewKey = new SymmetricCrypto(CipherConfig.DEFAULT).encrypt(decryptedData, newKey);
            // check if re-encryption successful and not empty
            if (encryptedWithNewKey != null && !encryptedWithNewKey.isEmpty()) {
                // encrypted again using new key
                encryptedPrefs.edit().putString(key, encryptedWithNewKey).apply();
                // mark as encrypted
                prefs.edit().putBoolean(key + "_c", true).apply();
                // remove old entry
                prefs.edit().remove(key).apply();
            }
        } catch (Exception e) {
            // A failure leaves both stores untouched and is reported as an analytics event named
            // after the preference.
            Log.e("SecureStorage", "Decryption failed with both keys", e);
            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("migrate:" + key, "error", e.getMessage());
        }
    }

    private boolean needsMigration(String privateKeyTag) {
        // The migrated flag is stored per alias, so a new user suffix is checked again.
        boolean migrated = prefs.getBoolean("migrated_" + privateKeyTag, false);
        boolean encrypted = checkForOldEncryptedData();
        return !migrated && encrypted;
    }

    public void clear() {

        // The cache is emptied first so that the spare pair check at the end reads storage rather
        // than keys still held in memory.
        cache.clear();

        // cleanup unencrypted preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CryptoService.UserType.USER.getKeyIdTag());
        editor.remove(CryptoService.UserType.USER.getPublicKeyTag());
        editor.remove(CryptoService.UserType.USER.getPrivateKeyTag());
        editor.remove(CryptoService.UserType.PATIENT.getKeyIdTag());
        editor.remove(CryptoService.UserType.PATIENT.getPublicKeyTag());
        editor.remove(CryptoService.UserType.PATIENT.getPrivateKeyTag());
        editor.remove("spare_puk");
        editor.remove("spare_prk");
        editor.remove("spare_prk_b");
        editor.remove("spare_prk_c");
        editor.remove("crypto_patient_private_key_b");
        editor.remove("crypto_patient_private_key_c");
        editor.apply();

        // cleanup encrypted preferences
        SharedPreferences.Editor editorUser = encryptedPrefs.edit();
        editorUser.remove(CryptoService.UserType.USER.getKeyIdTag());
        editorUser.remove(CryptoService.UserType.USER.getPublicKeyTag());
        editorUser.remove(CryptoService.UserType.USER.getPrivateKeyTag());
        editorUser.remove(CryptoService.UserType.PATIENT.getKeyIdTag());
        editorUser.remove(CryptoService.UserType.PATIENT.getPublicKeyTag());
        editorUser.remove(CryptoService.UserType.PATIENT.getPrivateKeyTag());
        editorUser.remove("spare_puk");
        editorUser.remove("spare_prk");
        editorUser.apply();
        Log.d("cry:", "secure storage cleaned");

        // recreate spare key pair if it is not set yet
        prepareSpareKeyPair("spare");
    }

    /**
     * Moves plain patient and spare private keys into the encrypted store, encrypted with secKey,
     * in the same write, flag, remove order as migratePrivateKey. Names that are already flagged
     * or empty are left alone.
     */
    public void encryptPrivateKey() {

        if (!prefs.getBoolean("crypto_patient_private_key_c", false)) {
            String prk = prefs.getString("crypto_patient_private_key", null);
            if (prk != null && !prk.isEmpty()) {
                prk = crypto.encrypt(prk, secKey);
                // If encryption yields null or an empty string, the plain value is kept and tried
                // again on the next call.
                if (prk != null && !prk.isEmpty()) {
                    encryptedPrefs.edit().putString("crypto_patient_private_key", prk).apply();
                    prefs.edit().putBoolean("crypto_patient_private_key_c", true).apply();
                    prefs.edit().remove("crypto_patient_private_key").apply();
                }
            }
        }

        if (!prefs.getBoolean("spare_prk_c", false)) {
            String prk = prefs.getString("spare_prk", null);
            if (prk != null && !prk.isEmpty()) {
                prk = crypto.encrypt(prk, secKey);
                if (prk != null && !prk.isEmpty()) {
                    encryptedPrefs.edit().putString("spare_prk", prk).apply();
                    prefs.edit().putBoolean("spare_prk_c", true).apply();
                    prefs.edit().remove("spare_prk").apply();
                }
            }
        }
    }

    /**
     * Looks in the cache first, then the encrypted store, then the plain store, whose value Utils
     * moves over when found. Because -1 marks absence, a stored id of -1 reads as null, and misses
     * are never cached.
     */
    public Long getId(String key) {

        // retrieve from cache, or load (into cache!) and retrieve
        Long id;
        if (cache.containsKey(key)) {
            id = (Long) cache.get(key);
        } else {

            // encrypted preferences
            id = encryptedPrefs.getLong(key, -1);
            Log.d("cry:", "key id miss, got from filesystem");
            if (id != -1) {
                cache.put(key, id);
            } else {
                // unencrypted preferences
                id = prefs.getLong(key, -1);
                if (id != -1) {
                    cache.put(key, id);
                    Utils.migrateToEncryptedSharedPreferences(key);
                } else {
                    id = null;
                }
            }
        }

        return id;
    }

    public PrivateKey getPrivateKey(String key) {

        PrivateKey k;
        if (cache.containsKey(key)) {
            k = (PrivateKey) cache.get(key);
        } else {
            // Private keys are read only from the encrypted store. A value is decrypted with
            // secKey only when its "_c" flag is set; otherwise it is taken as Base64 of the
            // encoded key.
            String prk = encryptedPrefs.getString(key, null);
            if (prk != null && !prk.isEmpty()) {

                // key was encrypted using a symmetric secret
                if (prefs.getBoolean(key + "_c", false)) {
                    prk = crypto.decrypt(prk, secKey);
                }
                if (prk != null && !prk.isEmpty()) {
                    k = cryptor.toPrivateKey(AesCrypto.decodeBase64(prk));
                    // If parsing fails, the method returns null and caches nothing, so the next
                    // call reads storage again.
                    if (k != null) {
                        cache.put(key, k);
                    }
                } else {
                    k = null;
                }
            } else {
                k = null;
            }
        }
        return k;
    }

    public PublicKey getPublicKey(String key) {

        PublicKey k;
        if (cache.containsKey(key)) {
            k = (PublicKey) cache.get(key);
        } else {

            // encypted preferences
            String puk = encryptedPrefs.getString(key, null);
            // A non-null entry in the encrypted store is used even if it fails to parse, and the
            // plain store is then not consulted.
            if (puk != null) {
                k = cryptor.toPublicKey(puk);
                if (k != null) {
                    cache.put(key, k);
                }
            } else {
                // unencrypted preferences
                puk = prefs.getString(key, null);
                if (puk != null && !puk.isEmpty()) {
                    k = cryptor.toPublicKey(puk);
                    if (k != null) {
                        cache.put(key, k);
                    }
                    // Called whenever a non-empty plain value exists, even when parsing it failed.
                    Utils.migrateToEncryptedSharedPreferences(key);
                } else {
                    k = null;
                }
            }
        }
        return k;
    }

    /**
     * Example: prepareSpareKeyPair("spare") checks spare_puk and spare_prk and replaces both when
     * either is missing, so both stored halves come from one generated pair.
     */
    public void prepareSpareKeyPair(String key) {

        // create skp if it is not present already
        PublicKey puk = getPublicKey(key + "_puk");
        PrivateKey prk = getPrivateKey(key + "_prk");
        if (prk == null || puk == null) {

            // generate
            KeyPair kp = cryptor.generateKeyPair();
            if (kp != null) {
                setPrivateKey(key + "_prk", kp.getPrivate());
                setPublicKey(key + "_puk", kp.getPublic());
                Log.d("cry:", "spare key pair just created");
            } else {
                Log.e("cry:", "failed to create spare key pair");
            }
        } else {
            Log.d("cry:", "spare key pair already exists");
        }
    }

    /**
     * putLong unboxes id, so it must not be null.
     */
    public void setId(String key, Long id) {
        // store in fs
        encryptedPrefs.edit().putLong(key, id).apply();
        // store in cache
        cache.put(key, id);
    }

    /**
     * Stores the Base64 form of the encoded key, encrypted with secKey, and sets the "_c" flag
     * that getPrivateKey relies on. The cache is updated even when encryption returned nothing, in
     * which case the key is readable from this instance only.
     */
    public void setPrivateKey(String key, PrivateKey k) {

        // encode
        byte[] k2 = cryptor.encodePrivateKey(k);
        if (k2 != null) {
            String prk = AesCrypto.encodeBase64(k2);

            // store encrypted using a symmetric secret
            prk = crypto.encrypt(prk, secKey);
            if (prk != null && !prk.isEmpty()) {
                encryptedPrefs.edit().putString(key, prk).apply();
                prefs.edit().putBoolean(key + "_c", true).apply();
            }

            // store in cache
            cache.put(key, k);
        }
    }

    /**
     * Public keys are written as Base64 without symmetric encryption, and the cache is updated
     * even when encoding fails.
     */
    public void setPublicKey(String key, PublicKey k) {
        byte[] k2 = cryptor.encodePublicKey(k);
        if (k2 != null) {
            encryptedPrefs.edit().putString(key, AesCrypto.encodeBase64(k2)).apply();
        }
        cache.put(key, k);
    }
}
