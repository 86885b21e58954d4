/*
 * Runs three independent root checks from isDrJane: the build tags, files at known su paths, and
 * whether any package in a fixed list is installed. The context is held only for its package
 * manager, and each call repeats the checks without caching.
 */
package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Root detection ("Dr. Jane" looks at the device): a device counts as rooted when its system is
 * built with test keys, when an su binary or the Superuser app lies in one of the usual places,
 * or when a root manager app is installed.
 */
public class DrJane {

    private static final String TAG = "DrJane";

    /** Places where rooting tools put su (or the Superuser app). */
    static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/system/xbin/daemonsu",
    };

    /** Apps that manage root access. */
    static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
    };

    private final Context context;

    public DrJane(Context context) {
        this.context = context;
    }

    /** True when the device looks rooted. */
    public boolean isDrJane() {
        // Short-circuits, so once one check finds root the later ones are skipped, starting with
        // the cheapest property read.
        return hasTestKeys() || hasSuBinary() || hasRootApp();
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // Null tags count as not rooted.
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            // Only existence is tested; the file is neither run nor read, and the first hit ends
            // the loop.
            if (new File(path).exists()) {
                Log.d(TAG, "found " + path);
                return true;
            }
        }
        return false;
    }

    private boolean hasRootApp() {
        PackageManager pm = context.getPackageManager();
        for (String pkg : ROOT_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means it is present.
                pm.getPackageInfo(pkg, 0);
                Log.d(TAG, "found " + pkg);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
