package com.obtano.akkisingh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is ever loaded or shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Shows nothing: the ad's place stays empty and hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void prepareInterstitial() {
    }
}
