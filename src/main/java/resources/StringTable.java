package resources;

import android.app.Application;

import app.core.Res;

/**
 * The app's string resources by name (TEMP: the lead writes the real one).
 */
public class StringTable {
    private static final StringTable INSTANCE = new StringTable();

    public static StringTable getInstance() {
        return INSTANCE;
    }

    private int id(String key) {
        try {
            Application app = Res.currentApplication();
            return app.getResources().getIdentifier(key, "string", app.getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean hasKey(String key) {
        return id(key) != 0;
    }

    /** The string, or the key itself when there is none. */
    public String getString(String key) {
        int id = id(key);
        if (id == 0) {
            return key;
        }
        try {
            return Res.currentApplication().getString(id);
        } catch (Exception e) {
            return key;
        }
    }
}
