/*
 * Static helpers that reach the running Android Application through reflection and read keyed
 * strings from the StringTable singleton, with numbered placeholder substitution.
 */
package app.core;

import android.app.Application;

import resources.StringTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Res {
    public static Application currentApplication() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Invokes ActivityThread's static currentApplication reflectively with a null receiver;
        // failures surface as the declared checked exceptions.
        Class activityThread = Class.forName("android.app.ActivityThread");
        Method method = activityThread.getMethod("currentApplication");
        Application app = (Application) method.invoke(null, new Object[0]);
        return app;
    }

    public static boolean hasKey(String key) {
        return StringTable.getInstance().hasKey(key);
    }

    public static String getString(String key) {
        return StringTable.getInstance().getString(key);
    }

    public static String formatString(String key, String... args) {
        String str = getString(key);
        // Placeholders are one-based. With args "x" and "y", "#1#" becomes x and then "#2#"
        // becomes y. Placeholders with no argument stay as they are, and text inserted earlier is
        // searched by later replacements.
        int index = 1;
        for (String arg : args) {
            str = str.replace("#" + index + "#", arg);
            ++index;
        }
        return str;
    }
}
