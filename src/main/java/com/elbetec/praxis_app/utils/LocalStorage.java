/*
 * Thin static wrapper that turns a file name into a path in the app's files folder and hands
 * reading, writing and deleting to PreferenceStore.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;

import app.core.Res;
import app.storage.PreferenceStore;

import java.io.File;
import java.util.Date;

/**
 * Text files by name in the app's private files folder.
 */
public class LocalStorage {

    private static File file(String name) {
        // Any failure to get the application context surfaces as IllegalStateException, so every
        // method here needs a running application.
        try {
            Context context = Res.currentApplication();
            // A name with slashes points into a subfolder.
            return new File(context.getFilesDir(), name);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static boolean fileExists(String name) {
        return file(name).exists();
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readString(String name) {
        return PreferenceStore.readFileText(file(name).getAbsolutePath());
    }

    public static void saveString(String name, String text) {
        PreferenceStore.writeFile(file(name).getAbsolutePath(), text);
    }

    public static void delete(String name) {
        PreferenceStore.deleteAppFile(file(name).getAbsolutePath());
    }

    /**
     * When the file was last written, or null when there is none.
     */
    public static Date getLastmod(String name) {
        File f = file(name);
        // lastModified is milliseconds since 1970, so it maps straight onto Date.
        return f.exists() ? new Date(f.lastModified()) : null;
    }
}
