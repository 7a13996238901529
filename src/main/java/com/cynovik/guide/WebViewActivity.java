/*
 * Shows a web page or an inline content string inside a SimpleWebViewFragment, configured entirely
 * by intent extras that the two static factories fill in. onCreate reads those extras, optionally
 * requests an overlaid action bar, builds a bare container view, and adds the fragment only on
 * first creation. The back key first steps back through the fragment's page history. Up navigation
 * goes to a parent class named in an extra, or else to the declared parent activity.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseNavUpActivity {
    private static final String TAG = "WebViewActivity";
    /**
     * The keys are private, so callers must build intents through the factory methods below rather
     * than setting extras themselves.
     */
    private static final String EXTRA_TITLE = "WebViewActivity_title";
    private static final String EXTRA_URL = "WebViewActivity_url";
    private static final String EXTRA_DATA = "WebViewActivity_data";
    private static final String EXTRA_ENABLE_BUTTONS = "WebViewActivity_enableButtons";
    private static final String EXTRA_ACTION_BAR_OVERLAY = "WebViewActivity_actionBarOverlay";

    /**
     * Sets the URL extra. Because onCreate tests the URL first, an intent carrying both a URL and
     * data would show the URL.
     */
    public static Intent createWithTitleAndUrl(Context ctx, String title, String url, boolean enableButtons,
                                               boolean actionBarOverlay) {
        return new Intent(ctx, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    /**
     * Leaves the URL extra unset, so onCreate takes the data branch and hands this string to the
     * fragment instead of loading a page.
     */
    public static Intent createWithTitleAndData(Context ctx, String title, String data, boolean enableButtons,
                                                boolean actionBarOverlay) {
        return new Intent(ctx, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView run,
        // otherwise the request fails. Both the framework and the support variants are requested.
        if(getIntent().getBooleanExtra(EXTRA_ACTION_BAR_OVERLAY, false)) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        // The container is created in code with the shared fragment_container id, so the
        // transaction below and the lookup in onBackPressed both find it.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        String url = getIntent().getStringExtra(EXTRA_URL);
        SimpleWebViewFragment fragment;

        if (url != null) {
            if (url.endsWith(".pdf")) {
                try {
                    url = "https://drive.google.com/viewer?embedded=true&url="+ URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Navigation buttons default to enabled when the extra is absent.
            fragment = SimpleWebViewFragment.newInstance(url,
                    getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS,true),0);
        } else {
            fragment = SimpleWebViewFragment.newInstanceWithData(getIntent().getStringExtra(EXTRA_DATA),
                    getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true));
        }

        // A fresh fragment is built on every call but is only added the first time. After
        // recreation the fragment manager restores the earlier instance, and this one is simply
        // dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    public void onBackPressed() {
        // The cast assumes the container holds only a SimpleWebViewFragment. A null result, before
        // the fragment is attached, falls through to the normal back behaviour.
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void navUpInternal() {
        // The extra holds a fully qualified class name. If that class cannot be loaded, the stack
        // trace is printed and navigation falls through to the manifest-declared parent below.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                NavUtils.navigateUpTo(this, new Intent(this,
                        Class.forName(getIntent().getStringExtra("extra_parent_activity_class")))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // FLAG_ACTIVITY_CLEAR_TOP removes everything above an existing parent instance, so that
        // instance is reused rather than stacked again.
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
