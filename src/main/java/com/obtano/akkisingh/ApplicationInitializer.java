/*
 * A static helper that, when given the application, passes the current Analytics enabled state to
 * AndromoApplication.updateAnalytics.
 */
package com.obtano.akkisingh;

import android.app.Application;

/**
 * Runs the app's start-up work once the application context is set.
 */
final class ApplicationInitializer {
    private ApplicationInitializer() {
    }

    static void initialize(Application application) {
        // Applies the analytics state now that getAppContext is available to it.
        AndromoApplication.updateAnalytics(Analytics.isEnabled());
    }
}
