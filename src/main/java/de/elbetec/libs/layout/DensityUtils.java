/*
 * Converts dp sizes to pixels using display metrics read once from the current application and
 * kept in a static field. It also picks a scale of 1 or 2 from vertical dpi, which ThemeManager
 * uses for hairline widths.
 */
package de.elbetec.libs.layout;

import android.util.DisplayMetrics;

import app.core.Res;

public abstract class DensityUtils {
    private static DisplayMetrics displayMetrics;

    /**
     * Double-checked lazy load. If reading the metrics throws, the field stays null and the next
     * call tries again.
     */
    private static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            synchronized (DensityUtils.class) {
                if (displayMetrics == null) {
                    try {
                        displayMetrics = Res.currentApplication().getResources().getDisplayMetrics();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return displayMetrics;
    }

    public static float dpToPx(float dp) {
        float px = dp * getDisplayMetrics().density;
        return px;
    }

    public static int dpToPxInt(int dp) {
        // The cast truncates: at density 2.625, 4 dp is 10.5 and returns 10.
        int px = (int) (dp * getDisplayMetrics().density);
        return px;
    }

    /**
     * Space above a label's glyphs left by the font's line spacing (4 dp); screens pull stacked
     * labels up by it.
     */
    public static int labelOffset() {
        return dpToPxInt(4);
    }

    public static int getYdpiScale() {
        int scale = 1;
        try {
            // Above 350 vertical dpi the scale is 2, otherwise 1. Any exception, including missing
            // metrics, leaves it at 1.
            scale = getDisplayMetrics().ydpi > 350 ? 2 : 1;
        } catch (Exception e) {
        }
        return scale;
    }
}
