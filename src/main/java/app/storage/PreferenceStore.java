package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.core.Res;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;

/**
 * Handles various types of file operations.
 */
public abstract class PreferenceStore {
    /**
     * Recursively deletes given file.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are removed before their directory because File.delete fails on a non-empty
        // directory. A path that does not exist is ignored.
        if (fileOrDirectory.exists() ) {
            if (fileOrDirectory.isDirectory()) {
                Log.d("fs:", "removing directory: " + fileOrDirectory.getAbsolutePath());
                // listFiles returns null when the directory cannot be read. The boolean from
                // delete is discarded, so callers get no signal whether removal succeeded.
                File[] children = fileOrDirectory.listFiles();
                if (children != null)
                    for (File child : children) {
                        deleteRecursive(child);
                    }
            }
            Log.d("fs:", "removing file: " + fileOrDirectory.getAbsolutePath());
            fileOrDirectory.delete();
        }
    }

    /**
     * Deletes a file or a directory with its content.
     * @param context   Not used.
     * @param path      Path to the file in the file system.
     */
    public static void deleteFile(Context context, String path) {
        deleteRecursive(new File(path));
    }

    /**
     * Deletes a file from the file system.
     * @param path  Path to the file in the file system.
     */
    public static void deleteAppFile(String path) {
        // Exceptions, including one from Res.currentApplication(), are printed rather than
        // rethrown.
        try {
            deleteFile(Res.currentApplication(), path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads text file from application assets folder.
     * @param context   Context to access the file system.
     * @param path      Path to the file in the assets folder.
     */
    public static String readAssetText(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return readStream(is);
        } catch (IOException e) {
            // A missing or unreadable asset yields null, not an exception.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads text file from application assets folder.
     * @param path Path to the file in the assets folder.
     */
    public static String readAppAsset(String path) {
        try {
            return readAssetText(Res.currentApplication(), path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the application lookup or the read fails.
        return null;
    }

    /**
     * Returns valid path to the file in the cache folder.
     * @param filename  Name of the file.
     */
    public static String getCacheFilePath(String filename) {
        return resolveCacheFilePath(filename, null);
    }

    /**
     * Resolves and returns valid path to the file in the cache folder.
     * @param filename  Name of the file.
     * @param context   Context is used to access the file system.
     */
    public static String resolveCacheFilePath(String filename, Context context) {
        // With no context, the application context from Res is used. If obtaining it throws, null
        // is returned instead of a path.
        if (context == null) {
            try {
                context = Res.currentApplication().getApplicationContext();
            } catch (Exception e) {
                return null;
            }
        }
        // The name is appended as given, without checks. "a.txt" yields the cache directory's
        // absolute path plus "/a.txt".
        return context.getCacheDir().getAbsolutePath() + "/" + filename;
    }

    /**
     * Returns the encrypted preferences of the current application, or null on failure.
     */
    public static EncryptedSharedPreferences getEncryptedSharedPreferences2() {
        try {
            return createEncryptedSharedPreferences(Res.currentApplication());
        } catch (Exception e) {
            Log.e("fs:", "getEncryptedSharedPreferences(): " + e.getMessage());
        }
        return null;
    }

    /**
     * Opens the encrypted preferences for the given context, or returns null on failure.
     */
    public static EncryptedSharedPreferences createEncryptedSharedPreferences(Context context) {
        EncryptedSharedPreferences sharedPreferences = null;
        MasterKey masterKey = null;

        // Only GeneralSecurityException and IOException are caught; other exceptions reach the
        // caller. The store name must stay the same across runs, because a different name opens a
        // separate, empty preferences file.
        try {
            // Build an AES256-GCM master key
            masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            // Create or retrieve the encrypted shared preferences
            sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    context,
                    "mksesp",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            Log.e("fs:", "getEncryptedSharedPreferences(context): " + e.getMessage());
        }

        // Null when key creation or opening the store failed.
        return sharedPreferences;
    }

    /**
     * Reads text file from the fs.
     * @param path  Path to the file in the fs.
     */
    public static String readFileText(String path) {
        InputStream is = null;
        try {
            File mfile = new File(path);
            // Existence is only logged. A missing file still reaches FileInputStream and ends in
            // the null return below.
            Log.d("fs:", "trying to read from " + mfile.getAbsolutePath() + " exists? " + mfile.exists());
            is = new FileInputStream(mfile);
            return readStream(is);
        } catch (IOException e) {
            Log.e("fs:", e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a preference object that will be used for the specified application.
     */
    public static SharedPreferences getDefaultPreferences() {
        try {
            return getPreferences(Res.currentApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a preference object that will be used for the specified context.
     */
    public static SharedPreferences getPreferences(Context context) {
        // The resource "shared_preferences_name" sets the file name when present, otherwise "main"
        // is used. Every caller gets that one private file.
        return context.getSharedPreferences(Res.hasKey("shared_preferences_name")? Res.getString("shared_preferences_name") : "main", Context.MODE_PRIVATE);
    }

    /**
     * Checks if a file exists in application assets.
     */
    public static boolean assetExists(Context context, String fileName) {
        String[] files = null;
        try {
            // Only the root of the assets folder is listed, so names inside subfolders never
            // match.
            files = context.getAssets().list("");
            for (String file : files)
                if (file.equals(fileName))
                    return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads a stream to a string, joining its lines with '\n'.
     */
    private static String readStream(InputStream is) {
        StringBuilder text = null;
        BufferedReader br = null;
        try {
            text = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            boolean firstLine = true;
            while ((line = br.readLine()) != null) {
                // Lines are joined with '\n' and the last line gets no terminator: "a\r\nb\n"
                // becomes "a\nb". An empty stream gives "".
                if (firstLine) firstLine = false;
                else text.append('\n');
                text.append(line);
            }

            return text.toString();
        } catch (IOException e) {
            // a read error yields null
        } finally {
            try {
                // This closes the caller's stream as well, so it cannot be read again afterwards.
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (IOException e) {
                Log.d("fs:", "error by closing resources");
            }
        }

        return null;
    }

    /**
     * Reads a whole stream to a local file.
     */
    public static boolean copyStreamToFile(InputStream stream, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            // An existing file is truncated. On failure it may be left partly written while false
            // is returned.
            fileOutputStream = new FileOutputStream(file);
            // 1024 * 8 = 8192 bytes per read.
            byte[] buffer = new byte[1024 * 8];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) > 0)
                fileOutputStream.write(buffer, 0, bytesRead);
        } catch (Exception e) {
            return false;
        } finally {
            // The input stream is closed on every path, success or failure.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Writes a string to specified file.
     * @param path  Path to the file.
     * @param text  Text to write.
     */
    public static void writeFile(String path, String text) {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(new File(path));
            // getBytes uses the platform default charset. Only IOException is caught, so a null
            // text throws NullPointerException to the caller.
            fos.write(text.getBytes());
        }
        catch (IOException io)
        {
            // Write failures are only logged; the caller gets no result.
            Log.e("fs:","File write failed: " + io.toString());
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
