package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for Facebook's SoLoader, which on a device prepares the loading of the native
 * libraries that ship with the app (here: Yoga's libyoga.so; the app calls
 * {@code SoLoader.init(application, false)} at start, as Yoga asks). Yoga itself is a pure-Java
 * stand-in in stubs/, so there is no native library to load and init has nothing to do.
 */
public class SoLoader {

    /** @param nativeExopackage whether native libraries come from an exopackage (never here) */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
