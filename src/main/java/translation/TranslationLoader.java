/*
 * Keeps one process-wide registry of translated strings, a map from language to a map from key to
 * text, reached through getInstance. load parses an asset's XML with a pull parser and merges its
 * string entries into that language's map, and put sets a single entry. get reads from the map of
 * whichever language the public lang field names, so nothing is found until lang is set. A later
 * load or put for the same key replaces the earlier text.
 */
package translation;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import app.storage.PreferenceStore;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Translations by language, loaded from asset files in the string resource format:
 * {@code <resources><string name="key">text</string>...</resources>}. Strings are looked up in
 * the language {@code lang}.
 */
public class TranslationLoader {
    private static final TranslationLoader instance = new TranslationLoader();

    public String lang;
    private final Map<String, Map<String, String>> translations = new HashMap<>();

    public static TranslationLoader getInstance() {
        return instance;
    }

    /**
     * Adds the strings of the asset at path to the language; a missing or malformed file adds
     * nothing.
     */
    public void load(String lang, String path, Context context) {
        String text = PreferenceStore.readAssetText(context, path);
        // A null text returns before any map is made, so a missing file leaves the registry
        // unchanged.
        if (text == null) {
            Log.w("translations", "no translation file " + path);
            return;
        }
        // The language map is made before parsing, so a file that fails still leaves an empty map
        // for the language, and entries read before an error stay in it.
        Map<String, String> strings = translations.get(lang);
        if (strings == null) {
            strings = new HashMap<>();
            translations.put(lang, strings);
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // name carries the key from a string start tag to the next text or end event; a
                // start tag without a name attribute leaves it null, so that element's text is
                // skipped.
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    strings.put(name, parser.getText());
                    name = null;
                } else if (event == XmlPullParser.END_TAG && name != null) {
                    // An end tag reached while name is still set means the element had no text,
                    // e.g. <string name="k"/> stores k as the empty string.
                    strings.put(name, "");
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.e("translations", "cannot read " + path + ": " + e.getMessage());
        }
    }

    /** Sets one string of the language. */
    public void put(String lang, String key, String value) {
        Map<String, String> strings = translations.get(lang);
        if (strings == null) {
            strings = new HashMap<>();
            translations.put(lang, strings);
        }
        strings.put(key, value);
    }

    /**
     * The translation of key in the current language, or null.
     */
    public String get(String key) {
        // Null when lang is unset, the language has no map, or the key is absent.
        Map<String, String> strings = lang == null ? null : translations.get(lang);
        return strings == null ? null : strings.get(key);
    }
}
