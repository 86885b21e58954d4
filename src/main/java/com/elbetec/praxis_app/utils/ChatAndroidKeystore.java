/*
 * Encrypts and decrypts local text with one AES-GCM key kept under a fixed alias; getOrCreateKey
 * supplies the key that encrypt and decrypt take. Text encrypted under that key reads back only
 * with the same key, so the alias must not change.
 */
package com.elbetec.praxis_app.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The device's own key for what the app keeps locally (chats, messages, secure strings): an AES
 * key in the Android key store. Text is stored as Base64 of IV followed by the AES-GCM ciphertext.
 */
public class ChatAndroidKeystore {

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "chat_local_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    /**
     * Synchronized so two threads cannot both find the alias missing and generate two keys; the
     * first call creates the key, later ones load it.
     */
    public static synchronized SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static String encrypt(String plain, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the provider makes a fresh random one and equal texts give different
        // results.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is a 12-byte IV, then the ciphertext with the 16-byte GCM tag at its end: a
        // 5-byte text gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, SecretKey key) throws GeneralSecurityException {
        byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
        // Anything no longer than the IV carries no ciphertext; a wrong key or altered text fails
        // later in doFinal with a GeneralSecurityException.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("not an encrypted text");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
