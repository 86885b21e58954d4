package resources;

import android.app.Application;
import android.content.res.Resources;

import app.core.Res;
import translation.TranslationLoader;

/**
 * Strings by key: a translation loaded for the current language first, else the app's string
 * resource of that name.
 */
public class StringTable {
    private static final StringTable instance = new StringTable();

    public static StringTable getInstance() {
        return instance;
    }

    public boolean hasKey(String key) {
        return TranslationLoader.getInstance().get(key) != null || resourceId(key) != 0;
    }

    /**
     * Returns the key itself for a key that is neither translated nor a string resource.
     */
    public String getString(String key) {
        String translated = TranslationLoader.getInstance().get(key);
        if (translated != null) {
            return translated;
        }
        int id = resourceId(key);
        return id == 0 ? key : application().getString(id);
    }

    private static int resourceId(String key) {
        Application app = application();
        Resources resources = app.getResources();
        return resources.getIdentifier(key, "string", app.getPackageName());
    }

    private static Application application() {
        try {
            return Res.currentApplication();
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
