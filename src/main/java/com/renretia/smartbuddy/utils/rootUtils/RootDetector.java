/*
 * Reports whether the device shows signs of root access by running three checks in order: build
 * tags, su file paths, then installed packages. isRooted stops at the first check that answers
 * true, so file probes and package lookups run only when earlier checks find nothing.
 */
package com.renretia.smartbuddy.utils.rootUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of
 * the places root tools put it, or a root manager app installed.
 */
public class RootDetector {

    /**
     * Each path is probed only for existence; any single hit counts as rooted.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/app/Superuser.apk"
    };

    private static final String[] ROOT_APPS = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk"
    };

    private final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootApp();
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null tag string counts as not signed with test keys.
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasRootApp() {
        // With no context this check reports false, so isRooted then rests on the other two
        // checks.
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // returning normally means it is installed; the exception moves on to the next
                // name.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
