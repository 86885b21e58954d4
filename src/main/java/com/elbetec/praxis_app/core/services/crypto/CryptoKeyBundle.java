/*
 * Holds one key bundle record: a symmetric key stored encrypted for its owner and for a partner,
 * the ids of both public keys and a creation date. getKey recovers the plain key bytes by
 * decrypting the hex-encoded encryptedKey with the patient private key from CryptoService. It
 * records the outcome as Crashlytics custom keys.
 */
package com.elbetec.praxis_app.core.services.crypto;

import android.util.Log;

import asymmetric.AsymmetricCryptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.core.services.CryptoService;

import app.crypto.AesCrypto;

import app.core.ServiceLocator;

import java.security.PrivateKey;
import java.util.Date;

public class CryptoKeyBundle {

    /**
     * The id and both public key ids default to -1 until they are set.
     */
    public long id = -1;
    public String userType = "Patient";
    public long my_pk_id = -1; //id of my public key
    public long partner_pk_id = -1; //id of my partner's public key
    public String encryptedKey = ""; //the key encrypted with my public key
    /**
     * Marked transient, so Java serialization and serializers that honour the modifier leave it
     * out.
     */
    public transient String encryptedPartnerKey = ""; //the key encrypted with my partner's public key
    public Date date = new Date(); //creation of the key bundle
    Long uid; //uid of the key bundle

    public Date getDate() {
        return date;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the raw key, or null when no patient private key is stored or decryption yields
     * null. The Crashlytics keys are overwritten on every call, and keyDecrypted keeps its
     * previous value when no private key is found.
     */
    public byte[] getKey() {

        // log
        FirebaseCrashlytics log = FirebaseCrashlytics.getInstance();

        // retrieve my private key
        CryptoService cryptoService = ServiceLocator.getInstance().getService(CryptoService.class);

        PrivateKey prk = cryptoService.getStoredPatientPrivateKey();
        byte[] key;
        if (prk != null) {

            Log.d("chat:", "got private key");
            log.setCustomKey("gotPrivateKey", "yes");

            // decrypt the bundle key using my private key
            key = (new AsymmetricCryptor()).decrypt(AesCrypto.hexToBytes(encryptedKey), prk);
            if (key == null) {
                Log.d("chat:", "cannot restore key from bundle");
                log.setCustomKey("keyDecrypted", "no");
            } else {
                log.setCustomKey("keyDecrypted", "yes");
            }
        } else {
            Log.d("chat:", "no private key");
            log.setCustomKey("gotPrivateKey", "no");
            key = null;
        }
        return key;
    }

    public Long getUid() {
        return uid;
    }

    public long getMy_pk_id() {
        return my_pk_id;
    }

    public long getPartner_pk_id() {
        return partner_pk_id;
    }

    public String getUserType() {
        return userType;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setMy_pk_id(long my_pk_id) {
        this.my_pk_id = my_pk_id;
    }

    public void setPartner_pk_id(long partner_pk_id) {
        this.partner_pk_id = partner_pk_id;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
