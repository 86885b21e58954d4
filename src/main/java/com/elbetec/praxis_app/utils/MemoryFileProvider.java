/*
 * Exposes one in-memory byte array, with its MIME type, as a content provider stream. setFileData
 * fills a static slot shared by every URI and instance. openFile ignores the URI and mode and
 * streams whatever the slot holds through a pipe, and getType returns the stored type for any URI.
 */
package com.elbetec.praxis_app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import app.core.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MemoryFileProvider extends ContentProvider {
    /**
     * Null until setFileData runs; until then openFile fails with FileNotFoundException.
     */
    private static byte[] fileData;
    private static String mimeType;

    public static void setFileData(byte[] data, String mime) {
        fileData = data;
        mimeType = mime;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (fileData == null) {
            throw new FileNotFoundException("File data is null");
        }

        try {
            // The read end is returned at once while a new thread fills the write end, so the
            // reader consumes data as it is written instead of waiting for a full copy.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            new Thread(() -> {
                // Closing the write end when the try block ends signals end of stream to the
                // reader.
                try (ParcelFileDescriptor.AutoCloseOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    // Reads the static field when the thread runs, so if setFileData replaces the
                    // data in between, the new data is what gets written.
                    ByteArrayInputStream input = new ByteArrayInputStream(fileData);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Copies in 1024-byte chunks; for example, 2500 bytes go out as 1024, 1024 and
                    // 452.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    input.close();
                } catch (IOException e) {
                    Log.e("MemoryFileProvider", "Error writing bitmap to pipe", e);
                    FirebaseService fs = ServiceLocator.getInstance().getService(FirebaseService.class);
                    fs.logEvent("Error writing bitmap to pipe", "error", e.getMessage());
                }
            }).start();

            return pipe[0];
        } catch (IOException e) {
            Log.e("MemoryFileProvider", "Error writing bitmap to pipe", e);
            FirebaseService fs = ServiceLocator.getInstance().getService(FirebaseService.class);
            fs.logEvent("Error writing bitmap to pipe", "error", e.getMessage());
            // A failure to create the pipe is reported as FileNotFoundException, the only checked
            // exception openFile declares.
            throw new FileNotFoundException("Failed to create pipe");
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return mimeType;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
