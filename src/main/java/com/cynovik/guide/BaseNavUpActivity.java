package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * Base of the screens with an Up button in the action bar. Up goes to the parent activity
 * (navUpInternal, by default the parent declared in the manifest); a screen started with
 * EXTRA_DISABLE_NAV_UP just closes instead, returning to whatever started it.
 */
public abstract class BaseNavUpActivity extends AppCompatActivity {
    public static final String EXTRA_DISABLE_NAV_UP = "extra_disable_nav_up";

    /**
     * Set by screens whose content the parent shows itself in a landscape tablet layout: such a
     * screen goes up to the parent when the tablet turns to landscape.
     */
    protected boolean mOnlyLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOnlyLandscape && GuideApp.sIsTablet
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            navUp();
        }
    }

    /**
     * May run before onCreate (a screen that cannot show anything leaves at once), so it only
     * reads the intent.
     */
    public void navUp() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_DISABLE_NAV_UP, false)) {
            finish();
        } else {
            navUpInternal();
        }
    }

    /**
     * Goes up to the parent declared in the manifest, or closes the screen when it has none.
     */
    protected void navUpInternal() {
        Intent parent = NavUtils.getParentActivityIntent(this);
        if (parent != null) {
            NavUtils.navigateUpTo(this, parent);
        } else {
            finish();
        }
    }
}
