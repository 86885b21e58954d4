/*
 * Stores strings as encrypted files in the app's private files directory using Jetpack Security's
 * EncryptedFile with AES256-GCM-HKDF streaming. saveEncryptedString replaces the target in place,
 * and saveEncryptedStringUsingTemp writes a .tmp file and renames it over the target.
 * readEncryptedString returns null on a missing file or any failure. All three build the master
 * key under the library's default alias, so files written by either save method can be read back.
 * migratePlainTextFile turns a plain file into name.enc through saveEncryptedString, then deletes
 * the plain copy.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import app.core.Res;
import app.core.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class SecureFileStorage {

    private static final String TAG = "SecureFileStorage";
    /**
     * Alias for a separately named master key; the middle part comes from the "app_var" resource
     * through Res, so the alias depends on that value.
     */
    private static final String KEY_ALIAS = "pa" + Res.getString("app_var") + "sfska";
    private final Context context;

    public SecureFileStorage(Context context) {
        this.context = context;
    }

    /**
     * Builds or loads the AES256-GCM master key held under KEY_ALIAS, a different key from the
     * default-alias one the read and save methods use.
     */
    private MasterKey getNewMasterKey() throws IOException, GeneralSecurityException {
        return new MasterKey.Builder(context, KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
    }

    /**
     * Builds or loads the master key under the library's default alias; saveEncryptedString builds
     * the same key inline, so reads and both kinds of save share one key.
     */
    private MasterKey getOldMasterKey() throws IOException, GeneralSecurityException {
        return new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
    }

    /**
     * Returns early if name.enc already exists, so calls after a successful migration do nothing;
     * it also returns early if there is no plain file. The file is read fully into memory, decoded
     * as UTF-8 and saved encrypted, and the plain file is deleted only after saveEncryptedString
     * returns. An IOException while reading leaves it in place. Example: "notes" becomes
     * "notes.enc" and "notes" is removed.
     */
    public void migratePlainTextFile(String pt_filename) {
        File file = new File(context.getFilesDir(), pt_filename);
        File encFile = new File(context.getFilesDir(), pt_filename + ".enc");
        if (encFile.exists()) {
            return;
        }
        if (!file.exists()) {
            return;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            fileInputStream.close();
            String plainText;
            // ByteArrayOutputStream.toString(Charset) exists from API 33; older devices decode the
            // byte array instead, with the same result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                plainText = byteArrayOutputStream.toString(StandardCharsets.UTF_8);
            } else {
                plainText = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            }
            saveEncryptedString(pt_filename + ".enc", plainText);
            // A failed delete is only logged; since the .enc file now exists, later calls return
            // at the first check and leave the plain file alone.
            if (!file.delete()) {
                Log.e(TAG, "Failed to delete plain text file during migration.");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error migrating plain text file", e);
        }
    }

    /**
     * Takes the stored name as written, so a migrated file must be read with its .enc suffix.
     * Returns null both for a missing file and after logging and reporting a key, decryption or
     * I/O error, so callers cannot tell the two apart.
     */
    public String readEncryptedString(String pt_filename) {
        try {
            MasterKey masterKey = getOldMasterKey();
            File file = new File(context.getFilesDir(), pt_filename);

            if (!file.exists()) {
                return null; // Return null if the file does not exist
            }

            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    context,
                    file,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            try (InputStream in = encryptedFile.openFileInput();
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                Log.d(TAG, "Encrypted string read successfully");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return byteArrayOutputStream.toString(StandardCharsets.UTF_8);
                } else {
                    return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Error reading encrypted string", e);
            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("readEncryptedString", "error", e.getMessage());
            return null;
        }
    }

    /**
     * Deletes an existing target first, because EncryptedFile.openFileOutput refuses to open a
     * file that already exists. If that delete fails, the old content stays and false is returned.
     * Errors are logged but not reported to FirebaseService.
     */
    public boolean saveEncryptedString(String pt_filename, String data) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            File file = new File(context.getFilesDir(), pt_filename);

            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.e(TAG, "Failed to delete existing file");
                    return false;
                }
                file = new File(context.getFilesDir(), pt_filename);  // Recreate the file object after deletion
            }

            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    context,
                    file,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            byte[] plainText = data.getBytes(StandardCharsets.UTF_8);
            OutputStream out = encryptedFile.openFileOutput();
            out.write(plainText);
            out.flush();
            out.close();

            Log.d(TAG, "Encrypted string saved successfully");
            return true;
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Error saving encrypted string", e);
            return false;
        }
    }

    /**
     * The encrypted data goes to name.tmp first, so the original stays untouched if key setup or
     * encryption throws. Only then is the original deleted and the temp file renamed onto its
     * name. A failed delete or rename returns false and is reported. Example: saving "state"
     * writes "state.tmp", deletes "state", then renames "state.tmp" to "state".
     */
    public boolean saveEncryptedStringUsingTemp(String pt_filename, String data) {
        try {
            MasterKey masterKey = getOldMasterKey();
            File file = new File(context.getFilesDir(), pt_filename);
            File tempFile = new File(context.getFilesDir(), pt_filename + ".tmp");

            // Write data to a temporary file
            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    context,
                    tempFile,
                    masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            byte[] plainText = data.getBytes(StandardCharsets.UTF_8);
            OutputStream out = encryptedFile.openFileOutput();
            out.write(plainText);
            out.flush();
            out.close();

            // Only delete the original file if it exists and writing to temp file was successful
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "Failed to delete original file");
                FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                firebaseService.logEvent("saveEncryptedString", "error", "Failed to delete original file");
                return false;
            }

            // Rename the temporary file to the original file
            if (!tempFile.renameTo(file)) {
                Log.e(TAG, "Failed to rename temporary file");
                FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                firebaseService.logEvent("saveEncryptedString", "error", "Failed to rename temporary file");
                return false;
            }

            Log.d(TAG, "Encrypted string saved successfully");
            return true;
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Error saving encrypted string", e);
            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
            firebaseService.logEvent("saveEncryptedString", "error", e.getMessage());
            return false;
        }
    }

}
