/*
 * Stand-alone screen for one map marker taken from a serialized intent extra. It fills a custom
 * title bar with the marker's title, subtitle and icon, and shows a visit-page button that opens
 * the marker's URL in a viewer. It also hosts a MarkerPageFrag holding the marker's page. Its base
 * context is wrapped with the app's locale before attaching, and the back view finishes it.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.fragment.MarkerPageFrag;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.sdk.core.model.MapMarker;

public class MarkerPage extends FragmentActivity {
    private static final String TAG = MarkerPage.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MapMarker marker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");
        // set layout
        setContentView(R.layout.marker_page);
        // set title
        ((TextView) findViewById(R.id.title_bar_title)).setText(marker.getTitle());
        // set subtitle
        if (marker.getSubtitle() == null || 0 == marker.getSubtitle().length()) {
            findViewById(R.id.title_bar_subtitle).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.title_bar_subtitle)).setText(marker.getSubtitle());
        }
        // set icon
        ((ImageView) findViewById(R.id.icon_marker)).setImageBitmap(MarkerManager.getMarkerLogo(marker, this));
        // set visit page action
        View btnVisitPage = findViewById(R.id.visit_page);
        // Here only the button itself is hidden when there is no URL, and the URL is parsed
        // untrimmed.
        btnVisitPage.setVisibility(marker.getUrl() == null ? View.GONE : View.VISIBLE);
        btnVisitPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marker.getUrl())));
            }
        });
        // show info
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.marker_page,
                    MarkerPageFrag.newInstance(marker), "marker").commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context here means resources loaded by the activity come from the
        // locale-adjusted context.
        Context context = GuideApp.localeManager.setLocale(newBase);
        super.attachBaseContext(context);
    }

    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
