/*
 * Serves one in-memory bitmap to other apps as a PNG stream through a content provider. Callers
 * first store the image with setBitmapToShare. Each openFile then creates a pipe, compresses the
 * bitmap into its write end on a new thread and returns the read end at once, so the reader
 * consumes data while it is produced. Query, insert, delete and update do nothing, and every URI
 * reports image/png.
 */
package com.elbetec.praxis_app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.core.ServiceLocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapProvider extends ContentProvider {
    /**
     * Static and shared by every URI and every open; the most recently set bitmap is served.
     */
    private static Bitmap bitmapToShare;

    public static void setBitmapToShare(Bitmap bitmap) {
        bitmapToShare = bitmap;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // With no bitmap set, openFile fails as if the file did not exist.
        if (bitmapToShare == null) {
            throw new FileNotFoundException("Bitmap is null");
        }

        try {
            // Erstelle einen Pipe zum Übertragen
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

            // Schreibe das Bitmap in einen OutputStream
            new Thread(() -> {
                // The auto-closing stream closes the write end when compression ends or fails,
                // which gives the reader end-of-file.
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmapToShare.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e("BitmapProvider", "Error writing bitmap to pipe", e);
                    ServiceLocator.getInstance()
                            .getService(FirebaseService.class)
                            .logEvent("Error writing bitmap to pipe", "error", e.getMessage());
                }
            }).start();

            // Rückgabe der Lese-Pipe
            return pipe[0];
        } catch (IOException e) {
            Log.e("BitmapProvider", "Error writing bitmap to pipe", e);
            ServiceLocator.getInstance()
                    .getService(FirebaseService.class)
                    .logEvent("Error writing bitmap to pipe", "error", e.getMessage());
            // A pipe creation failure is logged and surfaced as FileNotFoundException, the only
            // checked exception openFile declares.
            throw new FileNotFoundException("Failed to create pipe");
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
