/*
 * Keeps named themes parsed from asset files and applies the selected theme's style sections to
 * Android views. loadTheme registers ThemeData by name, and selectTheme picks one and clears the
 * style cache. getStyleMap then serves each section's key-value map from that cache. applyStyle
 * walks a section's entries and maps CSS-like keys onto view properties, turning plain color
 * backgrounds into BorderDrawable when radius or border keys appear. Colors go through
 * normalizeColor before parsing, and fonts are loaded from assets on first request and kept by
 * name.
 */
package de.elbetec.libs.layout;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.core.Res;
import drawable.BorderDrawable;
import app.storage.PreferenceStore;
import theme.ThemeData;

public class ThemeManager {

    /**
     * Themes by name. A later loadTheme with the same name replaces the earlier entry.
     */
    private Map themes = new HashMap<String, ThemeData>();
    /**
     * Holds section maps for the selected theme only. selectTheme replaces it, so no section from
     * a previous theme is served.
     */
    private Map styleCache = new HashMap<String, Map>();
    private static volatile ThemeManager instance;
    private ThemeData theme;

    /**
     * Throws when called after the single instance already exists.
     */
    private ThemeManager() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking on the volatile field creates the instance once, even when several
     * threads call at the same time.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores whatever the theme returns for a section, so each section is fetched from ThemeData
     * once per selected theme. selectTheme must already have picked a loaded theme.
     */
    private Map getStyleMap(String style) {
        if (styleCache.containsKey(style)) {
            return (Map<String, Object>) styleCache.get(style);
        }
        Map styleMap = theme.getStyle(style);
        styleCache.put(style, styleMap);
        return styleMap;
    }

    public void selectTheme(String theme) {
        styleCache = new HashMap();
        // Only names registered through loadTheme yield a theme; any other name sets it to null.
        this.theme = (ThemeData) themes.get(theme);
    }

    public void loadFont(String filename) {
        loadFontFromDir(filename, "themes/fonts/");
    }

    public void loadFontFromDir(String filename, String dir) {
        try {
            // Builds the asset path as dir, name and .ttf; for example, icons in themes/fonts/
            // becomes themes/fonts/icons.ttf. A failure is printed and leaves the name
            // unregistered.
            Typeface tf = Typeface.createFromAsset(Res.currentApplication().getAssets(), dir + filename + ".ttf");
            if (tf != null) {
                typefaces.put(filename, tf);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadTheme(String name, String path) {
        String content = PreferenceStore.readAppAsset(path);
        // Only non-null content is parsed and registered; otherwise the name keeps any theme it
        // already had.
        if (content != null) {
            themes.put(name, new ThemeData(content));
        }
    }

    /**
     * Returns a string Color.parseColor accepts. The bare word transparent, checked before quotes
     * are stripped, becomes fully clear black. Shorthand #rgb and #argb are doubled digit by
     * digit, so #f0a becomes #ff00aa and #8f0a becomes #88ff00aa.
     */
    private String normalizeColor(String s) {
        if (s.equalsIgnoreCase("transparent")) {
            return "#00000000";
        }

        s = s.replaceAll("[\"']", "");

        if (s.startsWith("#") && s.length() == 4) {
            s = "#" + repeatString(s.substring(1, 2), 2) + repeatString(s.substring(2, 3), 2) +
                    repeatString(s.substring(3, 4), 2);
        } else if (s.startsWith("#") && s.length() == 5) {
            s = "#" + repeatString(s.substring(1, 2), 2) + repeatString(s.substring(2, 3), 2) +
                    repeatString(s.substring(3, 4), 2) + repeatString(s.substring(4, 5), 2);
        }
        return s;
    }

    /**
     * Appends s n times; an n of zero or less gives an empty string.
     */
    private static String repeatString(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() * n);
        while (n-- > 0) {
            sb.append(s);
        }
        return sb.toString();
    }

    private final Map typefaces = new HashMap<String, Typeface>();

    /**
     * A cache miss loads the font from the default font folder. If that load fails the method
     * returns null, and the next call for that name tries again.
     */
    public Typeface getTypeface(String name) {
        if (typefaces.containsKey(name)) {
            return (Typeface) typefaces.get(name);
        }
        //load typeface
        this.loadFont(name);
        if (typefaces.containsKey(name)) {
            return (Typeface) typefaces.get(name);
        }
        return null;
    }

    public String getValue(String section, String name) {
        Map map = getStyleMap(section);
        // Casts the stored value to String; a key the section lacks gives null.
        return (String) map.get(name);
    }

    /**
     * Hairline and thin become 1 or 2 raw pixels by screen dpi instead of being scaled by density.
     * Numeric text is read as dp, so 1.5 at density 2 gives 3 px. Anything else yields 0.
     */
    public float parseDp(String size) {
        if (size.equals("hairline") || size.equals("thin")) {
            return DensityUtils.getYdpiScale();
        }
        try {
            return DensityUtils.dpToPx(Float.parseFloat(size));
        } catch (NumberFormatException nfe) {
        }
        return 0;
    }

    /**
     * A null color skips tinting. Any exception, including one from the reflective field lookup,
     * is logged and leaves the field unchanged.
     */
    private void tintEditText(EditText editText, Integer color) {
        try {
            // Step 1: Accessing the 'mEditor' object within TextView
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            editorField.get(editText);

            // Step 2: Setting the highlight color and tinting cursor and selection handles
            if (color != null) {
                // The selection highlight takes the color with its alpha set to 40 out of 255.
                editText.setHighlightColor(ColorUtils.setAlphaComponent(color, 40));
                // SRC_ATOP keeps each drawable's shape and alpha but replaces its color. Each
                // drawable is mutated first, so the filter does not reach other views that share
                // its state.
                BlendModeColorFilter blendFilter = new BlendModeColorFilter(color, BlendMode.SRC_ATOP);

                editText.getTextCursorDrawable().mutate().setColorFilter(blendFilter);
                editText.getTextSelectHandle().mutate().setColorFilter(blendFilter);
                editText.getTextSelectHandleLeft().mutate().setColorFilter(blendFilter);
                editText.getTextSelectHandleRight().mutate().setColorFilter(blendFilter);

            }
        } catch (Exception e) {
            Log.e("theme:", "Error applying tint to " + e.getMessage());
        }
    }

    /**
     * Unrecognized keys are logged and skipped. Text and edit keys are ignored on other view
     * types. A malformed number or color throws out of this method, leaving the entries already
     * applied in place.
     */
    public void applyStyle(View v, String section) {

        for (Map.Entry<String, String> e : ((Map<String, String>) getStyleMap(section)).entrySet()) {
            if (e.getKey().equals("background") || e.getKey().equals("background-color")) {
                String color = normalizeColor(e.getValue());
                Drawable d = v.getBackground();
                // Changing only the fill keeps an existing radius and border, and invalidate
                // requests the redraw.
                if (d instanceof BorderDrawable) {
                    ((BorderDrawable) d).backgroundColor = Color.parseColor(color);
                    v.invalidate();
                } else {
                    v.setBackgroundColor(Color.parseColor(color));
                }
            } else if (e.getKey().equals("opacity_locked")) {
                // The value is a fraction from 0 to 1, scaled to drawable alpha from 0 to 255; for
                // example, 0.5 becomes 128. Only the background changes, not the whole view.
                int opacity = Math.round(Float.parseFloat(e.getValue()) * 255);
                v.getBackground().setAlpha(opacity);
            } else if (e.getKey().equals("border-radius")) {
                float radius = DensityUtils.dpToPx(Float.parseFloat(e.getValue()));
                Drawable b = v.getBackground();
                // A plain color background becomes a BorderDrawable with the same color, so
                // rounding keeps the fill. Any other background is replaced by a BorderDrawable
                // with no fill color set.
                if (b instanceof BorderDrawable) {
                    ((BorderDrawable) b).cornerRadius = radius;
                } else if (b instanceof ColorDrawable) {
                    BorderDrawable bd = new BorderDrawable();
                    bd.backgroundColor = ((ColorDrawable) b).getColor();
                    bd.cornerRadius = radius;
                    v.setBackground(bd);
                } else {
                    BorderDrawable bd = new BorderDrawable();
                    bd.cornerRadius = radius;
                    v.setBackground(bd);
                }
            } else if (e.getKey().equals("border-width")) {
                Drawable b = v.getBackground();
                // Goes through parseDp, so hairline and thin are accepted here as well.
                float width = parseDp(e.getValue());
                if (b instanceof BorderDrawable) {
                    ((BorderDrawable) b).borderWidth = width;
                } else if (b instanceof ColorDrawable) {
                    BorderDrawable bd = new BorderDrawable();
                    bd.backgroundColor = ((ColorDrawable) b).getColor();
                    bd.borderWidth = width;
                    v.setBackground(bd);
                } else {
                    BorderDrawable bd = new BorderDrawable();
                    bd.borderWidth = width;
                    v.setBackground(bd);
                }
            } else if (e.getKey().equals("border-color")) {
                String color = normalizeColor(e.getValue());
                int c = Color.parseColor(color);
                Drawable b = v.getBackground();
                if (b instanceof BorderDrawable) {
                    ((BorderDrawable) b).borderColor = c;
                } else if (b instanceof ColorDrawable) {
                    BorderDrawable bd = new BorderDrawable();
                    bd.backgroundColor = ((ColorDrawable) b).getColor();
                    bd.borderColor = c;
                    v.setBackground(bd);
                } else {
                    BorderDrawable bd = new BorderDrawable();
                    bd.borderColor = c;
                    v.setBackground(bd);
                }
            } else if (e.getKey().equals("border")) {
                // Expects width, style and color separated by spaces. For example, 1 solid #ccc
                // gives a width of 1 dp in pixels and the color #cccccc. The middle word is
                // ignored, and any other token count skips the entry.
                String[] s = e.getValue().split(" +");
                if (s.length == 3) {
                    float width = parseDp(s[0]);
                    String color = normalizeColor(s[2]);
                    int c = Color.parseColor(color);

                    Drawable b = v.getBackground();
                    if (b instanceof BorderDrawable) {
                        BorderDrawable bd = ((BorderDrawable) b);
                        bd.borderColor = c;
                        bd.borderWidth = width;
                    } else if (b instanceof ColorDrawable) {
                        BorderDrawable bd = new BorderDrawable();
                        bd.backgroundColor = ((ColorDrawable) b).getColor();
                        bd.borderColor = c;
                        bd.borderWidth = width;
                        v.setBackground(bd);
                    } else {
                        BorderDrawable bd = new BorderDrawable();
                        bd.borderColor = c;
                        bd.borderWidth = width;
                        v.setBackground(bd);
                    }
                }
            } else if (e.getKey().equals("color")) {
                String color = normalizeColor(e.getValue());
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(Color.parseColor(color));
                }
            } else if (e.getKey().equals("font-size")) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(Float.parseFloat(e.getValue())));
                }
            } else if (e.getKey().equals("text-transform")) {
                // Any value turns on all caps.
                if (v instanceof TextView) {
                    ((TextView) v).setAllCaps(true);
                }
            } else if (e.getKey().equals("font-family")) {
                // A font that fails to load passes null to setTypeface.
                if (v instanceof TextView) {
                    ((TextView) v).setTypeface(getTypeface(e.getValue()));
                }
            } else if (e.getKey().equals("content")) {
                if (v instanceof TextView) {
                    ((TextView) v).setText(e.getValue());
                }
            } else if (e.getKey().equals("text-align")) {
                if (v instanceof TextView) {
                    // Center sets only horizontal gravity; other values leave gravity unchanged.
                    if (e.getValue().equals("center")) {
                        ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL);
                    } else if (e.getValue().equals("left")) {
                        ((TextView) v).setGravity(Gravity.LEFT);
                    } else if (e.getValue().equals("right")) {
                        ((TextView) v).setGravity(Gravity.RIGHT);
                    }
                }
            } else if (e.getKey().equals("opacity")) {
                // Sets alpha on the whole view, unlike opacity_locked, which changes only the
                // background.
                v.setAlpha(Float.parseFloat(e.getValue()));
            } else if (e.getKey().equals("placeholder-color")) {
                if (v instanceof EditText) {
                    String color = normalizeColor(e.getValue());
                    ((EditText) v).setHintTextColor(Color.parseColor(color));
                }
            } else if (e.getKey().equals("cursor-color")) {
                if (v instanceof EditText) {
                    String color = normalizeColor(e.getValue());
                    int c = Color.parseColor(color);
                    // Cursor, highlight and selection handles take this color through
                    // tintEditText.
                    tintEditText(((EditText) v), c);
                }
            } else {
                Log.w("theme:", "unknown style: " + e.getKey() + " with value: " + e.getValue());
            }
        }
    }

    /**
     * The key must exist in the section. Its value is normalized, so #rgb shorthand and
     * transparent are accepted.
     */
    public int getColor(String section, String path) {
        return Color.parseColor(normalizeColor(getValue(section, path)));
    }
}
