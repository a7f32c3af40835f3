/*
 * Application class that installs MultiDex, keeps the application context and resources in static
 * fields for code without a Context, then runs the app initializer. getAppContext returns null
 * until onCreate has run.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources appResources;

    public static Context getAppContext() {
        return appContext;
    }

    static void updateAnalytics(boolean enabled) {
        if (enabled) {
            Analytics.onEnabled();
        } else {
            Analytics.onDisabled(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // attachBaseContext runs before onCreate, so installing here lets classes in secondary dex
        // files load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appResources = getResources();
        appContext = getApplicationContext();
        ApplicationInitializer.initialize(this);
    }
}
