package com.elbetec.praxis_app.utils;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import icons.IconDrawable;

import com.elbetec.praxis_app.MyApplication;

@Deprecated
public class Icons {

    /**
     * Uses the application-wide context, so MyApplication.instance must be set before any icon is
     * requested.
     */
    public static IconDrawable getIcon(String icon, float sizeDp, @ColorRes int colorRes) {
        IconDrawable dr = new IconDrawable();
        dr.setTextColor(ContextCompat.getColor(MyApplication.instance, colorRes));
        dr.setTextSize(sizeDp);
        dr.setText(icon);
        return dr;
    }
}
