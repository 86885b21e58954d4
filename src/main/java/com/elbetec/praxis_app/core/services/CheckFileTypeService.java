/*
 * Detects a file's MIME type by comparing its first bytes with signature lists loaded from a
 * bundled JSON whitelist, and checks that extensions, MIME types and file contents agree. The
 * constructor queues populateMaps on a shared single-thread executor and returns before it
 * finishes, so until loading completes, detection falls back to "application/octet-stream" and the
 * match checks return false. The doctor map holds every whitelist entry, while the patient map
 * holds only entries not marked praxis_only; the doctor flag chooses between them. For Office Open
 * XML matches, detectOoxmlType rewinds the stream and reads zip entry names to tell Word, Excel
 * and PowerPoint apart.
 */
package com.elbetec.praxis_app.core.services;

import android.content.Context;
import android.util.Log;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckFileTypeService {

    public static final String TAG = "CheckFileTypeService";
    /**
     * Lowercased MIME type to its signatures, filled only from whitelist entries whose praxis_only
     * flag is false. It is static, so every instance shares it.
     */
    private static final Map<String, byte[][]> patientMagicBytesMap = new ConcurrentHashMap<>();
    /**
     * Lowercased MIME type to its signatures for every whitelist entry. An entry with an empty
     * signature list acts as a fallback type during detection.
     */
    private static final Map<String, byte[][]> docMagicBytesMap = new ConcurrentHashMap<>();
    /**
     * Lowercased extension to lowercased MIME type. If two entries share an extension, the one
     * loaded later overwrites the earlier one.
     */
    private static final Map<String, String> extensionMimeMap = new ConcurrentHashMap<>();
    /**
     * Per-instance lock that guards the check-then-load step in the background task, so the lists
     * are filled at most once per instance.
     */
    private final Object objectLock = new Object();
    /**
     * Static and shared by all instances. After shutdownExecutor, any later constructor call fails
     * when it submits, because a shut-down executor rejects new tasks.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String HARDCODED_FILE_NAME = "allowed_file_types.json";
    private List<String> allowedMimeTypes = new ArrayList<>();
    private List<String> allowedDoctorMimeTypes = new ArrayList<>();
    private List<String> allowedExtensions = new ArrayList<>();
    private Context context;

    /**
     * Opens the file and delegates to the stream overload; try-with-resources closes the stream.
     * On an I/O error, such as a missing file, it logs and returns null instead of throwing, so
     * callers must handle null as well as MIME strings.
     */
    public String detectFileType(File file, boolean doctor) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return detectFileType(inputStream, doctor);
        } catch (IOException e) {
            Log.e(TAG, "detectFileType: " + e.getMessage());
        }
        return null;
    }

    /**
     * The result is "application/x-empty" for a stream with no bytes, the MIME of the first entry
     * with a matching signature (refined for OOXML), the first signature-less entry found, or
     * "application/octet-stream". ConcurrentHashMap has no defined iteration order, so if two
     * entries could match the same header, which one wins is not fixed.
     */
    public String detectFileType(InputStream inputStream, boolean doctor) throws IOException {
        // The wrapper only lives inside this method. A caller whose stream lacks mark support
        // cannot rewind it afterwards, because the buffer has already consumed bytes from it.
        if (!inputStream.markSupported()) {
            inputStream = new java.io.BufferedInputStream(inputStream);
        }

        // The 10 KB mark limit lets reset return to the start after the header read.
        // detectOoxmlType relies on it too.
        inputStream.mark(10 * 1024); // mark enough bytes to allow resetting the stream
        // Twelve bytes is the longest signature this method can match. A single read may return
        // fewer bytes, and any unread slots stay zero.
        byte[] fileHeader = new byte[12];
        int bytesRead = inputStream.read(fileHeader, 0, fileHeader.length);
        Log.d(TAG, "magic bytes: file header: " + Arrays.toString(fileHeader));

        // read returns -1 only when the stream is already at its end, that is, for a zero-length
        // file.
        if (bytesRead == -1) {
            return "application/x-empty"; // empty file
        }

        Map<String, byte[][]> magicBytesMap = doctor ? docMagicBytesMap : patientMagicBytesMap;
        String fallbackMimeType = null;
        for (Map.Entry<String, byte[][]> entry : magicBytesMap.entrySet()) {
            String mimeType = entry.getKey();
            byte[][] magicBytesArray = entry.getValue();
            // An entry with no signatures is only used when no signature of another entry matches.
            if (magicBytesArray == null || magicBytesArray.length == 0) {
                // Only the first signature-less entry seen during iteration is kept as the
                // fallback.
                if (fallbackMimeType == null) {
                    fallbackMimeType = mimeType;
                }
                continue;
            }
            for (byte[] magicBytes : magicBytesArray) {
                Log.d(TAG, "magic bytes: " + Arrays.toString(magicBytes) + " mime type: " + mimeType);
                // The length check keeps the comparison inside the bytes actually read. For
                // example, a 4-byte file is never compared with an 8-byte signature against zero
                // padding.
                if (bytesRead >= magicBytes.length && matchMagicBytes(fileHeader, magicBytes)) {
                    // Every OOXML subtype shares the zip signature, so any such match is passed on
                    // to be resolved by its entry names.
                    if (mimeType.startsWith("application/vnd.openxmlformats-officedocument")) {
                        return detectOoxmlType(inputStream, mimeType);
                    }
                    return mimeType;
                }
            }
        }

        // Rewinds only on the no-match path. After a direct signature match, the stream stays
        // positioned after the header.
        inputStream.reset();
        return fallbackMimeType != null ? fallbackMimeType : "application/octet-stream";
    }

    /**
     * Each new instance starts with empty lists, so every construction queues a load. The load
     * also refills the shared static maps.
     */
    public CheckFileTypeService(Context context) {
        this.context = context;
        if (allowedDoctorMimeTypes.isEmpty()) {
            executor.submit(() -> {
                synchronized (objectLock) {
                    if (allowedDoctorMimeTypes.isEmpty()) {
                        populateMaps();
                    }
                }
            });
        }
    }

    /**
     * Resets to the start and reads zip entries in order; the first name under word/, xl/ or ppt/
     * decides the subtype. If no entry matches, or the data is not a readable zip, it returns the
     * MIME that the signature matched.
     */
    private String detectOoxmlType(InputStream inputStream, String mimeType) throws IOException {
        if (!inputStream.markSupported()) {
            return mimeType;
        }

        inputStream.reset();
        // Open the input stream as a zip archive; it is left open so the caller's stream can be reset
        try {
            ZipInputStream zipIn = new ZipInputStream(inputStream);
            ZipEntry entry;
            // Loop through each entry in the zip archive
            while ((entry = zipIn.getNextEntry()) != null) {
                // Get the name of the entry
                String entryName = entry.getName();
                // Check if the entry is from a Word document
                if (entryName.startsWith("word/")) {
                    // The file is a Word document
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                }
                if (entryName.startsWith("xl/")) {
                    // The file is an Excel document
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                }
                if (entryName.startsWith("ppt/")) {
                    // The file is a PowerPoint document
                    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                }
                // Close the current entry
                zipIn.closeEntry();
            }
        } catch (IOException e) {
            // Ignore ex
        } finally {
            try {
                // If zip reading went past the 10 KB mark limit, reset throws. That error is
                // ignored, so the stream may be left mid-file.
                inputStream.reset();
            } catch (IOException ioException) {
                // Ignore ex
            }
        }
        return mimeType;
    }

    /**
     * Each inner array of hex strings becomes one byte array. For example, ["FF","D8"] parses to
     * 255 and 216, which are cast to bytes -1 and -40. An empty outer array yields zero
     * signatures. A non-hex string throws NumberFormatException, which ends populateMaps' loop.
     */
    private byte[][] jsonArrayToByteArrayArray(JSONArray jsonArray) throws JSONException {
        List<byte[]> byteArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray innerArray = jsonArray.getJSONArray(i);
            byte[] byteArray = new byte[innerArray.length()];
            for (int j = 0; j < innerArray.length(); j++) {
                byteArray[j] = (byte) Integer.parseInt(innerArray.getString(j), 16);
            }
            byteArrayList.add(byteArray);
        }
        return byteArrayList.toArray(new byte[0][]);
    }

    /**
     * Prefix comparison only. Callers must ensure magicBytes is no longer than the bytes read; the
     * 12-byte header bounds this because bytesRead is at most 12.
     */
    private boolean matchMagicBytes(byte[] fileHeader, byte[] magicBytes) {
        for (int i = 0; i < magicBytes.length; i++) {
            if (fileHeader[i] != magicBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the executor thread. A missing or empty asset leaves everything empty. Any exception
     * stops the loop, and entries added before it are kept.
     */
    private void populateMaps() {
        String json = PreferenceStore.readAssetText(context, HARDCODED_FILE_NAME);

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray jArray = obj.getJSONArray("whitelist");

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);

                    String type = jsonObject.getString("mime");
                    // Lowercasing both MIME type and extension here is what lets the lookups in
                    // matchFileExtensionWithType work case-insensitively.
                    type = type.toLowerCase();

                    String extension = jsonObject.getString("extension");
                    extension = extension.toLowerCase();

                    JSONArray signatureArray = jsonObject.getJSONArray("file_signature");
                    byte[][] signature;
                    signature = jsonArrayToByteArrayArray(signatureArray);

                    // getBoolean throws if praxis_only is absent, so every whitelist entry must
                    // carry it.
                    boolean isDoctorOnly = jsonObject.getBoolean("praxis_only");

                    // Populating doctor map
                    if (isDoctorOnly) {
                        docMagicBytesMap.put(type, signature);
                    } else {
                        // Shared types go into both maps, so the doctor map ends up holding every
                        // entry.
                        docMagicBytesMap.put(type, signature);

                        patientMagicBytesMap.put(type, signature);
                        allowedMimeTypes.add(type);
                    }
                    // Added for every entry, so this list contains all of allowedMimeTypes.
                    // Duplicate JSON entries give duplicate list items, while the maps keep the
                    // last one.
                    allowedDoctorMimeTypes.add(type);
                    allowedExtensions.add(extension);
                    extensionMimeMap.put(extension, type);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing JSON in populateMaps: " + e.getMessage());
            }
        }
    }

    /**
     * Exact, case-sensitive comparison. For example, "application/csv" becomes "text/csv", while
     * "TEXT/X-CSV" is returned unchanged, as are null and empty input.
     */
    public static String sanitizeMimeType(String mimeType) {
        String[] wrappedInvalidTypes = {"text/x-csv", "text/comma-separated-values", "application/csv", "application/vnd.ms-excel"};

        if (mimeType != null && !mimeType.isEmpty()) {
            if (Arrays.asList(wrappedInvalidTypes).contains(mimeType)) {
                mimeType = "text/csv";
            }
        }
        return mimeType;
    }

     /**
      * Returns the live list, which is filled in the background and may still be empty right after
      * construction.
      */
     public List<String> allowedDoctorMimeTypes() {
        return this.allowedDoctorMimeTypes;
    }

    public List<String> getAllowedExtensions() {
        return this.allowedExtensions;
    }

    public List<String> getAllowedMimeTypes() {
        return this.allowedMimeTypes;
    }

    /**
     * Returns the shared static map itself, so changes made through it affect every instance.
     */
    public Map<String, String> getExtensionMimeMap() {
        return extensionMimeMap;
    }

    /**
     * Both inputs are lowercased before lookup. For example, "PDF" with "Application/PDF" compares
     * "application/pdf" with the stored value for "pdf". An unknown extension or a blank input
     * gives false.
     */
    public boolean matchFileExtensionWithType(String extension, String mimeType) {
        if (extension == null || extension.isEmpty() || mimeType == null || mimeType.isEmpty()) {
            return false;
        }

        String lowerCaseExtension = extension.toLowerCase();
        String lowerCaseMimeType = mimeType.toLowerCase();
        String expectedMimeType = extensionMimeMap.get(lowerCaseExtension);

        if (expectedMimeType != null) {
            return lowerCaseMimeType.equals(expectedMimeType);
        }
        return false;
    }

    /**
     * A name without an extension reaches the blank-input check and gives false.
     */
    public boolean matchFileNameWithType(String fileName, String mimeType) {
        String extension = Utils.getFileExtension(fileName);
        return matchFileExtensionWithType(extension, mimeType);
    }

    /**
     * The lookup uses mimeType exactly as given, and map keys are lowercase, so an uppercase MIME
     * returns false. A type with no signatures accepts any non-empty content. The stream is marked
     * but never reset here, so the header bytes are consumed.
     */
    public boolean matchTypeWithMagicBytes(String mimeType, InputStream inputStream, boolean doctor) throws IOException {
        if (mimeType == null || mimeType.isEmpty() || inputStream == null) {
            return false;
        }
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }
        inputStream.mark(10 * 1024);
        byte[] fileHeader = new byte[12];
        int bytesRead = inputStream.read(fileHeader, 0, 12);
        Log.d(TAG, "magic bytes: file header: " + Arrays.toString(fileHeader));

        if (bytesRead == -1) {
            return false;
        }

        Map<String, byte[][]> magicBytesMap = doctor ? docMagicBytesMap : patientMagicBytesMap;
        byte[][] osWithMimeType = magicBytesMap.get(mimeType);

        if (osWithMimeType == null) {
            return false;
        } else if (osWithMimeType.length == 0) {
            return true;
        } else {
            for (byte[] magicBytes : osWithMimeType) {
                if (bytesRead >= magicBytes.length && matchMagicBytes(fileHeader, magicBytes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the executor shared by all instances, not only this one.
     */
    public void shutdownExecutor() {
        executor.shutdown();
    }
}
