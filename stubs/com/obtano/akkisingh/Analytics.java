package com.obtano.akkisingh;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here. It keeps the enabled state and
 * sends nothing. Analytics starts disabled.
 */
public final class Analytics {
    private static volatile boolean enabled;

    private Analytics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void onEnabled() {
        enabled = true;
    }

    public static void onDisabled(Context context) {
        enabled = false;
    }
}
