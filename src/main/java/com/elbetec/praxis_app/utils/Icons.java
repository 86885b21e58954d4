/*
 * Builds a text-based IconDrawable from an icon string, a size in dp and a colour resource, and
 * resolves the colour against the running Application looked up through Res.
 */
package com.elbetec.praxis_app.utils;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import icons.IconDrawable;

import android.app.Application;

import app.core.Res;

@Deprecated
public class Icons {

    /**
     * Uses the application-wide context (the running Application, as MyApplication.instance is).
     */
    public static IconDrawable getIcon(String icon, float sizeDp, @ColorRes int colorRes) {
        IconDrawable dr = new IconDrawable();
        dr.setTextColor(ContextCompat.getColor(application(), colorRes));
        dr.setTextSize(sizeDp);
        dr.setText(icon);
        return dr;
    }

    private static Application application() {
        try {
            return Res.currentApplication();
        } catch (Exception e) {
            // Any lookup failure surfaces as one unchecked exception type, with the original
            // failure kept as the cause.
            throw new IllegalStateException("no application", e);
        }
    }
}
