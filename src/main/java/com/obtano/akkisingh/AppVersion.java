/*
 * Looks up the app's own package in the package manager and returns its versionName. A null
 * versionName also becomes an empty string, so callers never receive null.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its package info.
 */
final class AppVersion {
    private AppVersion() {
    }

    /**
     * Returns the version name, or an empty string when the package info cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
