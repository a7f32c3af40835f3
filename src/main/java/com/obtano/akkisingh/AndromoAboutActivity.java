package com.obtano.akkisingh;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout the error is logged and setup continues; the action bar
        // used below then comes from the theme and may be null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayShowCustomEnabled(false);
            supportActionBar.invalidateOptionsMenu();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            // The title resource is a format string that receives the app name as its argument.
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        TextView versionView = (TextView) findViewById(R.id.app_version);
        if (versionView != null) {
            // Html.fromHtml renders markup in the formatted resource, with the version name from
            // AppVersion filled in.
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }
        TextView developerView = (TextView) findViewById(R.id.app_developer);
        if (developerView != null) {
            // The developer name is wrapped in bold tags before formatting so that fromHtml
            // renders it bold; the view is then made visible.
            developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "sampledev" + "</b>")));
            developerView.setVisibility(View.VISIBLE);
        }
        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            // String concatenation turns the number into text, so the format argument is
            // 5.1.1/457.
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.1.1/" + 457));
        }
        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, String.valueOf(2018)));
        }
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // GONE rather than INVISIBLE removes the notice from layout, so no blank space is left
            // when analytics is off.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }
        View view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home id is the up arrow enabled above; the item still goes to super, whose result is
        // returned.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
