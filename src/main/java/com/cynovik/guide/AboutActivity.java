package com.cynovik.guide;

import android.os.Bundle;

/**
 * The company's about page (asset about_company.html). Up goes to the activity named in
 * "extra_parent_activity_class", as in WebViewActivity.
 */
public class AboutActivity extends WebViewActivity {
    private static final String ABOUT_PAGE = "file:///android_asset/about_company.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtras(createWithTitleAndUrl(this, getString(R.string.title_about), ABOUT_PAGE,
                false, false));
        super.onCreate(savedInstanceState);
    }
}
