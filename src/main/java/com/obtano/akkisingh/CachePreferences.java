/*
 * Reads two boolean cache switches from the default shared preferences through static methods,
 * with no instance to create.
 */
package com.obtano.akkisingh;

import android.preference.PreferenceManager;

/**
 * The user's cache settings, read from the app's default shared preferences.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Whether downloaded tracks are kept; on unless the user turned it off. */
    public static boolean isCacheEnabled() {
        // The value is read anew on each call, so a changed setting applies to the next call
        // without any reload.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("cache_enabled", true);
    }

    /** Whether queued tracks are downloaded without being asked for; off unless turned on. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("auto_download", false);
    }
}
