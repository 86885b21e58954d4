package com.elbetec.praxis_app.utils;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import V3.a_2;

import com.elbetec.praxis_app.MyApplication;

@Deprecated
public class Icons {

    /**
     * Uses the application-wide context, so MyApplication.instance must be set before any icon is
     * requested.
     */
    public static a_2 getIcon(String icon, float sizeDp, @ColorRes int colorRes) {
        a_2 dr = new a_2();
        dr.d(ContextCompat.getColor(MyApplication.instance, colorRes));
        dr.e(sizeDp);
        dr.c(icon);
        return dr;
    }
}
