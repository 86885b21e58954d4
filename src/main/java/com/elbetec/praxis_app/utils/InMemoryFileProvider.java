/*
 * Serves byte arrays held in memory as readable content URIs. storeFile keeps the bytes in a
 * static map under a name and returns a content URI whose last segment is that name. openFile and
 * getType later match that URI and look the bytes up again, so data is found only if storeFile ran
 * earlier in the process the provider runs in.
 */
package com.elbetec.praxis_app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InMemoryFileProvider extends ContentProvider {
    private static final String AUTHORITY = "com.elbetec.praxis_app.kin.inmemoryfileprovider";
    private static final int FILE = 1;
    private static final UriMatcher uriMatcher;
    /**
     * Shared by every provider instance and caller; storing under an existing name replaces the
     * earlier bytes.
     */
    private static final Map<String, byte[]> fileStorage = new HashMap<>();

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "*" matches exactly one path segment, so a name containing "/" produces a URI this
        // pattern rejects, and openFile reports it as invalid.
        uriMatcher.addURI(AUTHORITY, "file/*", FILE);
    }

    public static Uri storeFile(String name, byte[] sampleContent) {
        fileStorage.put(name, sampleContent);
        return Uri.parse("content://" + AUTHORITY + "/file/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) == FILE) {
            String filename = uri.getLastPathSegment();
            byte[] data = fileStorage.get(filename);
            if (data != null) {
                try {
                    // IOException cannot pass through openFile's signature, so it is rethrown
                    // unchecked.
                    return ParcelFileDescriptorUtil.fromByteArray(data);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new FileNotFoundException("File not found: " + filename);
            }
        } else {
            throw new FileNotFoundException("Invalid URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Implement if needed
        throw new UnsupportedOperationException("Not implemented");
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        if (uriMatcher.match(uri) == FILE) {
            // Every matching URI reports a generic binary type, whatever the stored name's
            // extension.
            return "application/octet-stream";
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Implement if needed
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Implement if needed
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Implement if needed
        throw new UnsupportedOperationException("Not implemented");
    }
}
