package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.fragment.IconListFrag;

import org.apache.commons.lang3.StringUtils;

/**
 * Single-panel host of one icon list (PersonalActivities, ServicesList). The list decides where Up
 * goes, and gives the title unless the caller names one.
 */
public class IconListActivity extends BaseNavUpActivity {
    private static final String EXTRA_FRAGMENT_CLASS = "extra_fragment_class";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_ARGS = "extra_args";

    /**
     * MenuUrlUtil looks this method up by reflection with exactly these parameter types.
     *
     * @param fragmentClass an IconListFrag subclass
     * @param title         the screen title, or null for the list's own title
     * @param args          arguments of the list fragment, or null
     */
    public static Intent getIntent(Context context, Class fragmentClass, String title, Bundle args) {
        return new Intent(context, IconListActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ARGS, args);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_container);
        setContentView(content);

        IconListFrag fragment = getListFragment();
        if (fragment == null) {
            fragment = (IconListFrag) getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commitNow();
        }
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(StringUtils.isNotBlank(title) ? title : fragment.getListTitle(this));
    }

    private IconListFrag getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof IconListFrag ? (IconListFrag) fragment : null;
    }

    @Override
    protected void navUpInternal() {
        IconListFrag fragment = getListFragment();
        if (fragment != null) {
            fragment.navUp();
        } else {
            super.navUpInternal();
        }
    }
}
