/*
 * Encrypts and decrypts with AES in GCM mode, either on whole byte arrays or by streaming files
 * through a fixed buffer, and carries results as Base64 or uppercase hex text. Every encrypted
 * form is a 12-byte IV followed by the GCM output, so what encryptBytes and encryptFile produce is
 * what decryptPayload and decryptFile expect. The string decoders strip their encoding,
 * decryptPayload splits off the IV, and decryptWithIv does the cipher work. generateRandomKey
 * supplies both IVs and keys, and getSharedKey caches one 32-byte key under a lock so every call
 * returns the same array.
 */
package app.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.InvalidCipherTextException;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import app.packet.Chunk;
import app.packet.Packet;
import codec.ByteArrays;

/**
 * AES-GCM authenticated encryption utilities.
 * Provides encrypt/decrypt for in-memory bytes, streaming files, and hex/base64 transport encoding.
 * Key management uses a lazily initialized shared AES-256 key protected by ReentrantLock.
 */
public abstract class AesCrypto {

    /**
     * Holds decrypted bytes; toText reads them as UTF-8, matching the encoding encryptString uses.
     */
    public static class PlainText {
        public byte[] plainBytes;
        public String toText(){
            return new String(plainBytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * The IV and GCM output are kept apart; combined puts the IV first, which is the layout
     * decryptPayload splits at byte 12.
     */
    public static class CipherPayload {
        public byte[] iv;
        public byte[] data;
        public byte[] combined() {
            return ByteArrays.concat(iv, data);
        }
        public String toBase64String() {
            return encodeBase64(combined());
        }
        public String toHexString() {
            return toHex(combined());
        }
    }

    /**
     * Returns an empty array instead of throwing when decoding fails, so decryptBase64 then
     * reaches decryptPayload with fewer than 12 bytes and gets null.
     */
    public static byte[] decodeBase64(String hexString) {
        try {
            byte[] cipherData = Base64.decode(hexString, Base64.DEFAULT);
            return cipherData;
        }
        catch (Exception ex) {
            Log.e("crypt:", "cannot decode base64: "+ ex.getMessage());
            return new byte[0];
        }
    }

    public static String encodeBase64(byte[] cipherData) {
        // Base64.DEFAULT breaks long output into lines; decodeBase64 uses the same flag and
        // accepts them.
        String hexString = Base64.encodeToString(cipherData, Base64.DEFAULT);
        return hexString;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits, high nibble first: 0x3C gives "3C", and byte -1
     * gives "FF" because toUnsignedInt drops the sign before the shift.
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = Byte.toUnsignedInt(bytes[i]);
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Выполняет расшифровку AES-GCM для последовательности байтов с заданными IV и ключом.
     */
    public static PlainText decryptWithIv(byte[] cipherData, byte[] iv, byte[] key) {
        // A null or empty key yields null before any cipher is built.
        if((key == null) || (key.length <= 0)) { return null;}
        Packet keys = new Packet(new Chunk(key), 128, iv, new byte[0]);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(false, keys);

        // On decryption getOutputSize excludes the tag, so the array fits the plaintext only; the
        // tag itself is checked in doFinal.
        byte[] decData = new byte[cipher.getOutputSize(cipherData.length)];
        int pSize = cipher.processBytes(cipherData, 0, cipherData.length, decData, 0);
        // A tag mismatch from a wrong key, wrong IV or altered data throws here and returns null,
        // so no unverified plaintext is handed out.
        try { cipher.doFinal(decData, pSize); }
        catch (InvalidCipherTextException ex) { return null; }

        PlainText mes = new PlainText();
        mes.plainBytes = decData;
        return mes;
    }

    /**
     * Декодирует строку Base64, извлекает IV и выполняет расшифровку.
     */
    public static PlainText decryptBase64(String cipherData, byte[] key) {
        byte[] decoded = decodeBase64(cipherData);
        return decryptPayload(decoded, key);
    }

    /**
     * Ожидает массив IV|CIPHER и выполняет расшифровку с использованием выделенного IV.
     */
    public static PlainText decryptPayload(byte[] payload, byte[] key) {
        try {
            // A 40-byte payload gives an IV of bytes 0 to 11 and 28 cipher bytes; any exception,
            // including a null payload, ends in null.
            if (payload.length < 12) return null;
            byte[] iv = Arrays.copyOfRange(payload, 0, 12);
            byte[] cipherData = Arrays.copyOfRange(payload, 12, payload.length);
            return decryptWithIv(cipherData, iv, key);
        }
        catch (Exception ex) { return null; }
    }

    /**
     * Поддержка payload'ов, закодированных в HEX.
     */
    public static PlainText decryptHexString(String cipherData, byte[] key) {
        try {
            // An odd-length string makes hexToBytes read past the end and throw, which the catch
            // turns into null.
            byte[] payload = hexToBytes(cipherData);
            return decryptPayload(payload, key);
        }
        catch (Exception ex) { return null; }
    }

    /**
     * Расшифровывает файл, считывая первые 12 байт как инициализирующий вектор GCM.
     */
    public static boolean decryptFile(File cipherFile, File decrFile, byte[] key, int buffsize){
        try (FileInputStream encFile = new FileInputStream(cipherFile)) {
            try (FileOutputStream decFile = new FileOutputStream(decrFile)) {
                GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
                InputStream in = new BufferedInputStream(encFile, buffsize);
                byte[] cipherBuffer = new byte[buffsize];
                int bytesRead = in.read(cipherBuffer);
                byte[] decData;
                byte[] iv = null;
                int offset;

                while (bytesRead != -1 ) {
                    // The first read supplies the IV: its first 12 bytes become the IV, the cipher
                    // is initialized then, and only the rest of that buffer is decrypted.
                    if(iv == null) {
                        iv = Arrays.copyOfRange(cipherBuffer, 0, 12);
                        Log.d("crypt:", "read iv: " + toHex(iv) + " length: " + iv.length + " bytes");
                        // cipherBuffer is replaced by the tail of the first read, so later reads
                        // fetch at most its new length; with buffsize 4096 and a full first read,
                        // each later read gets at most 4084 bytes.
                        cipherBuffer = Arrays.copyOfRange(cipherBuffer, 12, bytesRead);
                        bytesRead = cipherBuffer.length;

                        Packet keys = new Packet(new Chunk(key), 128, iv, new byte[0]);
                        cipher.init(false, keys);
                    }

                    // When decrypting, GCM holds back the trailing bytes that may be the tag, so
                    // processBytes can emit fewer bytes than were read, or none; only the emitted
                    // prefix is written.
                    decData = new byte[cipher.getUpdateOutputSize(bytesRead)];
                    offset = cipher.processBytes(cipherBuffer, 0, bytesRead, decData, 0);
                    if(offset > 0) {
                        decData = Arrays.copyOfRange(decData, 0, offset);
                        decFile.write(decData);
                    }

                    bytesRead = in.read(cipherBuffer);
                }

                // doFinal flushes the held-back plaintext and checks the tag; a failure throws and
                // the method returns false, with the earlier chunks already written to decrFile.
                decData = new byte[cipher.getOutputSize(0)];
                cipher.doFinal(decData, 0);
                decFile.write(decData);
            }
            return true;
        }
        catch (Exception ex) {
            Log.e("crypt:", "cannot decrypt stream: "+ ex.getMessage());
            return false;
        }
    }

    public static CipherPayload encryptString(String message, byte[] key) {
        byte[] inData  = message.getBytes(StandardCharsets.UTF_8);
        return encryptBytes(inData, key);
    }

    /**
     * Шифрует байты GCM со случайным 12-байтовым IV. Возвращает IV и шифротекст.
     */
    public static CipherPayload encryptBytes(byte[] inData, byte[] key){

        CipherPayload payload = new CipherPayload();
        try {
            byte[] iv = generateRandomKey(12);
            Packet keys = new Packet(new Chunk(key), 128, iv, new byte[0]);
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            cipher.init(true, keys);

            // On encryption getOutputSize adds the tag length, so cipherText ends up holding the
            // ciphertext followed by the tag.
            byte[] cipherText = new byte[cipher.getOutputSize(inData.length)];
            int offset = cipher.processBytes(inData, 0, inData.length, cipherText, 0);
            cipher.doFinal(cipherText, offset);

            payload.iv = iv;
            payload.data = cipherText;
            return payload;

        } catch (Exception e) {
            // Any failure during key setup or encryption prints the trace and returns null instead
            // of a payload.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Шифрует файл в режиме потоковой записи: сначала записывает 12-байтовый IV, за которым следует шифротекст.
     */
    public static boolean encryptFile(File openFile, File cipherFile, byte[] key, int buffsize){
        try (FileInputStream openText = new FileInputStream(openFile)) {
            try (FileOutputStream cipherText = new FileOutputStream(cipherFile)) {
                // A fresh IV per file is written before any ciphertext, which is the layout
                // decryptFile reads back.
                byte[] iv = generateRandomKey(12);
                Log.d("crypt:", "auto-generated iv: "+ toHex(iv) + " length: " + iv.length);

                Packet keys = new Packet(new Chunk(key), 128, iv, new byte[0]);
                GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
                cipher.init(true, keys);

                InputStream in = new BufferedInputStream(openText, buffsize);
                byte[] buffer = new byte[buffsize];
                byte[] outBuffer;
                int offset;

                cipherText.write(iv);

                int bytesRead = in.read(buffer);
                while (bytesRead != -1) {
                    // The tag is produced only by doFinal after the loop, so each chunk here
                    // carries ciphertext alone.
                    outBuffer = new byte[cipher.getUpdateOutputSize(bytesRead)];
                    offset = cipher.processBytes(buffer, 0, bytesRead, outBuffer, 0);
                    if(offset > 0) {
                        cipherText.write(outBuffer);
                    }

                    bytesRead = in.read(buffer);
                }

                outBuffer = new byte[cipher.getOutputSize(0)];
                cipher.doFinal(outBuffer, 0);
                cipherText.write(outBuffer);

                openText.close();
                cipherText.close();
            }
            return true;
        }
        catch (Exception ex) {
            Log.e("crypt:", "cannot encrypt stream: "+ ex.getMessage());
            return false;
        }
    }

    /**
     * cachedKey is written only while keyLock is held, and keyReady is set after it, so a true
     * flag means the key exists.
     */
    private static byte[] cachedKey = null;

    // нужно чтобы везде одинаковый ключ был
    private static final ReentrantLock keyLock = new ReentrantLock();
    private static volatile boolean keyReady = false;

    /**
     * The first call creates a 32-byte key, and later calls return that same array, so a caller
     * that changes its contents changes the shared key.
     */
    public static byte[] getSharedKey() {
        keyLock.lock();
        try {
            if (keyReady) return cachedKey;
            cachedKey = generateRandomKey(32);
            keyReady = true;
            return cachedKey;
        } finally {
            keyLock.unlock();

        }
    }

    /**
     * Asks the AES KeyGenerator for keybytes*8 bits; a size AES rejects, such as 12 bytes (96
     * bits), throws, and the fallback fills keybytes from SecureRandom, which is how the 12-byte
     * IVs are made.
     */
    public static byte[] generateRandomKey(int keybytes){
        Key key;
        try{
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(keybytes * 8);
            key = keyGen.generateKey();
        }
        catch (Exception e){
            byte[] keyData = new byte[keybytes];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(keyData);
            key = new SecretKeySpec(keyData, "AES");
        }
        return key.getEncoded();
    }

    /**
     * Each pair of digits forms one byte, first digit high: "3C" gives 0x3C. Character.digit
     * returns -1 for a non-hex character, and that value is folded into the byte without an error.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Accepts only a non-empty, even-length run of 0-9, a-f or A-F, the input hexToBytes can
     * consume in pairs.
     */
    public static boolean isHexString(String s) {
        if (s == null || s.isEmpty() || s.length() % 2 != 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }
}
