/*
 * Base activity for the app's screens. onCreate asks the subclass for its layout, installs the
 * toolbar as the support action bar, and turns on the Up arrow for detail screens or screens with
 * a reachable parent. onPostCreate can colour the status bar and then passes the toolbar colours
 * to onToolbarSwatchReady, and onStart queues onDelayedAdLoad for later. The options menu lists
 * the entries of getParentClassNamesArray, with item ids offset by each entry's index so that
 * onOptionsItemSelected can map a click back to a class name. Subclasses override the hooks, whose
 * defaults return empty arrays or false.
 */
package com.obtano.akkisingh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, offers the other top-level
 * screens (R.array.activity_000_classes) and the about screen in the options menu, and goes Up to
 * the first top-level screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Menu group of the items that open the other top-level screens. */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Set in onCreate; null when isToolbarEnabled is false or the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    /**
     * Whether a screen has a parent to go Up to: any screen but the first top-level one.
     */
    public static class ParentReachability {
        /**
         * Reads the activity's own parent list. Returns false for an activity that is not an
         * AndromoActivity, for an empty or null list, or when the first entry names the activity's
         * own class. With the default getParentClassNamesArray, which returns an empty array, it
         * is always false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before findViewById, because the toolbar view exists only once the subclass has set
        // its layout.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // From here on, getSupportActionBar returns the action bar backed by this toolbar.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Both hooks default to false, so a screen shows an Up arrow only if it overrides one
            // of them.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours are known once the screen has built its views.
        int backColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // Window.setStatusBarColor exists only from API 21, so the version check must stay.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // The text colour is passed as -1, which tells the hook to keep the theme's text colour.
        onToolbarSwatchReady(backColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting to the decor view's queue runs onDelayedAdLoad later on the main thread, after
        // onStart has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActivityTypeForAnalytics();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The toolbar's background and text colours; -1 where the theme's own colour applies.
     */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
    }

    /**
     * The default is an empty array, which adds no navigation items and keeps Up navigation to a
     * parent off.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Runs once the screen is shown, when its ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Adds the other top-level screens and, unless hidden, the about screen to a screen's menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
        // Each item id is NAVIGATION_GROUP plus the array index. With three screens and this one
        // being the second, ids 1000 and 1002 are added, and onOptionsItemSelected subtracts 1000
        // to find the entry again.
        String[] screens = getParentClassNamesArray();
        for (int i = 0; screens != null && i < screens.length; i++) {
            if (!screens[i].equals(getClass().getName())) {
                menu.add(NAVIGATION_GROUP, NAVIGATION_GROUP + i, 0, getScreenLabel(screens[i]));
            }
        }
        if (!hideAbout) {
            // The about label formats the app name into R.string.about_dialog_title.
            menu.add(Menu.NONE, R.id.about, Menu.NONE, getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] screens = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home) {
            // A detail screen, or a screen with no reachable parent, only finishes. Otherwise the
            // first top-level screen is started with CLEAR_TOP, so an existing instance is brought
            // forward and the screens above it are removed, and then this screen finishes.
            if (!isDetailActivity() && isParentReachable()) {
                startActivity(new Intent().setClassName(this, screens[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        } else if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        } else if (item.getGroupId() == NAVIGATION_GROUP && screens != null) {
            // Reverses the offset from onCreateOptionsMenu: id 1002 maps to screens[2].
            startActivity(new Intent().setClassName(this, screens[item.getItemId() - NAVIGATION_GROUP]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private CharSequence getScreenLabel(String className) {
        try {
            // Uses the activity's label from the manifest. For a class not found there, it falls
            // back to the part after the last dot, so "a.b.Home" gives "Home".
            return getPackageManager().getActivityInfo(new ComponentName(this, className), 0).loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return className.substring(className.lastIndexOf('.') + 1);
        }
    }
}
