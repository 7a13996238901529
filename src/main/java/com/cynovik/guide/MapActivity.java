/*
 * Hosts one map fragment whose setup can come from the launching intent's data URI. A non-blank
 * title query parameter becomes the screen title, and a non-blank categories parameter reaches the
 * fragment as marker categories with marker keeping switched on. As the fragment's callback, it
 * opens guide and marker detail screens marked as coming from the map. Up navigation goes to a
 * parent class named in the intent, or else to the declared parent with its map section requested.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import org.apache.commons.lang3.StringUtils;

public class MapActivity extends BaseNavUpActivity implements GuideMapFrag.GuideMapCallback {
    private static final String TAG = MapActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnlyLandscape = true;
        // The container is built in code and given the map_fragment id so the transaction below,
        // and the fragment manager's restore after recreation, can find it.
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.map_fragment);
        setContentView(fl);
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the existing one, and adding again would stack a second map.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getData();
            Fragment f = new GuideMapFrag();
            if (uri != null) {
                String title = uri.getQueryParameter("title");
                if (StringUtils.isNotBlank(title))
                    setTitle(title);

                // Without this parameter the fragment gets no arguments at all.
                String categories = uri.getQueryParameter("categories");
                if (StringUtils.isNotBlank(categories)) {
                    Bundle b = new Bundle();
                    b.putString("arg_marker_categories", categories);
                    b.putBoolean("arg_keep_map_markers", true);
                    f.setArguments(b);
                }
            }
            getSupportFragmentManager().beginTransaction().add(R.id.map_fragment, f, "map_frag").commit();
        }
    }

    @Override
    protected void navUpInternal() {
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            // return to the parent activity given in the intent
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class
                        .forName(getIntent().getStringExtra("extra_parent_activity_class"))));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Also reached when the named parent class cannot be loaded: the stack trace is printed
        // and control falls through to the declared parent here.
        NavUtils.navigateUpTo(this,
                NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("map", true));
    }

    @Override
    public void openGuide(LfyCatalogItem item, GuideMapFrag frag) {
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra("com.cynovik.guide.id", item.getId())
                .putExtra("from_map", true));
    }

    @Override
    public void openMarker(MapMarker marker, GuideMapFrag frag) {
        startActivity(new Intent(this, MarkerDetailActivity.class)
                .putExtra("com.cynovik.guide.extra.marker", marker)
                .putExtra(MarkerDetailActivity.FROM_MAP, true));
    }

    @Override
    public void redeemCode(final String code) {
        // do nothing
    }
}
