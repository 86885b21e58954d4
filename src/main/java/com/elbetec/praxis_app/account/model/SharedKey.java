/*
 * Deprecated holder of a stored key pair with a local id, a server id and a date. myKey holds
 * Base64 text of an asymmetrically encrypted symmetric key, which getSymmetricKey decodes and
 * decrypts with the caller's private key.
 */
package com.elbetec.praxis_app.account.model;

import android.util.Log;

import app.crypto.AesCrypto;

import asymmetric.AsymmetricCryptor;

import java.security.PrivateKey;
import java.util.Date;

@Deprecated
public class SharedKey {

  public Long id;
  public Long serverId;
  public String myKey;
  public String partnerKey;
  /**
   * Defaults to the moment the object is created unless setDate replaces it.
   */
  public Date date = new Date();

  public Date getDate() {
    return date;
  }

  public Long getId() {
    return id;
  }

  public String getMyKey() {
    return myKey;
  }

  public String getPartnerKey() {
    return partnerKey;
  }

  public Long getServerId() {
    return serverId;
  }

  /**
   * Returns an empty array rather than null when decryption yields nothing, so callers should
   * check the length before using the key.
   */
  public byte[] getSymmetricKey(final PrivateKey key) {
    AsymmetricCryptor rsa = new AsymmetricCryptor();
    byte[] keyBytes = AesCrypto.decodeBase64(myKey);
    Log.d("enc:", "got sk bytes to decrypt: " + keyBytes.length);
    byte[] fixedDecBytes = rsa.decrypt(keyBytes, key);
    if (fixedDecBytes != null) {
      return fixedDecBytes;
    } else {
      return new byte[]{};
    }
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setMyKey(String myKey) {
    this.myKey = myKey;
  }

  public void setPartnerKey(String partnerKey) {
    this.partnerKey = partnerKey;
  }

  public void setServerId(Long serverId) {
    this.serverId = serverId;
  }
}
