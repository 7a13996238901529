/*
 * Shows one map marker passed as a serialized intent extra, with a title, an icon, an optional
 * visit-page button and a content area. That area switches between an info page fragment and a
 * single-marker map fragment. The options menu offers whichever of the two views is not showing,
 * and only when the marker has an index page; a click on the map's info window can also switch to
 * the page through switchToInfo. Up navigation picks its target from where the screen was opened,
 * the marker's POI category and the device's shape.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.fragment.MarkerPageFrag;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import org.apache.commons.lang3.StringUtils;

public class MarkerDetailActivity extends BaseNavUpActivity {
    private static final String TAG = MarkerDetailActivity.class.getSimpleName();

    private MapMarker mMarker;
    private MenuItem mMap;
    private MenuItem mInfo;

    public static final String FROM_MAP = "from_map";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");
        // set title
        setTitle(mMarker.getCategory() != null ? mMarker.getCategory().getTitle() : mMarker.getTitle());
        setContentView(R.layout.activity_marker_detail);
        // set visit page action
        View btnVisitPage = findViewById(R.id.visit_page);
        ((View) btnVisitPage.getParent()).setVisibility(mMarker.getUrl() == null ? View.GONE : View.VISIBLE);
        btnVisitPage.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.trim(mMarker.getUrl()))));
        });
        // set icon
        ((ImageView) findViewById(R.id.marker_icon)).setImageBitmap(MarkerManager.getMarkerLogo(mMarker, this));
        // Content fragments are added only on first creation; after recreation the fragment
        // manager restores whichever of "page" or "map" was showing.
        if (savedInstanceState == null) {
            // show map or info
            if (mMarker.getIndexPage() != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.marker_content,
                        MarkerPageFrag.newInstance(mMarker), "page").commit();
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.marker_content,
                        MarkerMapFrag.newInstance(mMarker), "map").commit();
            }
        }
        // check for marker updates
        LfyMaster.getInstance().getMarkerManager().checkUpdate();
    }

    @Override
    protected void navUpInternal() {
        boolean fromMap = getIntent().getBooleanExtra(FROM_MAP, false);
        boolean isPOI = mMarker.getCategory() != null && mMarker.getCategory().isPOI();
        // Landscape tablets return to the parent activity with a boolean extra naming the section
        // to show: "map" when opened from the map, otherwise "activities" for POI markers and
        // "services" for the rest.
        boolean back2Parent = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && GuideApp.sIsTablet;
        if (back2Parent) {
            NavUtils.navigateUpTo(this,
                    NavUtils.getParentActivityIntent(this)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra(fromMap ? "map" :
                                    isPOI ? "activities" : "services", true));
        } else {
            // Everywhere else this screen finishes and starts the map or the matching list
            // directly. For example, a POI marker opened from a list (fromMap false) leads to
            // PersonalActivities, and CLEAR_TOP with SINGLE_TOP reuses an instance of that screen
            // already in the task.
            Intent intent = fromMap
                    ? new Intent(this, MapActivity.class)
                    : IconListActivity.getIntent(this, isPOI
                    ? PersonalActivities.class : ServicesList.class, null, null);
            finish();
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guide_detail, menu);
        mInfo = menu.findItem(R.id.action_info);
        mMap = menu.findItem(R.id.action_map);
        // Without an index page neither toggle appears. With one, the info action is hidden while
        // the page shows and the map action is hidden while the map shows. The "page" lookup
        // depends on the tags used when the fragments were added.
        if (mMarker.getIndexPage() == null) {
            // no page
            mInfo.setVisible(false);
            mMap.setVisible(false);
        } else {
            boolean pageVisible = getSupportFragmentManager().findFragmentByTag("page") != null;
            if (pageVisible) {
                mInfo.setVisible(false);
            } else {
                mMap.setVisible(false);
            }
        }
        // hide directions action unless enabled
        if (!BuildConfig.ENABLE_DIRECTIONS) {
            menu.findItem(R.id.action_directions).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_directions:
                // open external google map
                MapToolbar.navigateByGoogleMap(this, Utils.toLatLng(mMarker.getPosition()));
                return true;
            // The two toggles are swapped by hand here so the menu stays in step with the replaced
            // fragment.
            case R.id.action_map:
                mInfo.setVisible(true);
                mMap.setVisible(false);
                // show map
                getSupportFragmentManager().beginTransaction().replace(R.id.marker_content,
                        MarkerMapFrag.newInstance(mMarker), "map").commit();
                return true;
            case R.id.action_info:
                // show info page
                switchToInfo();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the marker has no index page, so an info window click on such a marker
     * leaves the map in place. It relies on onCreateOptionsMenu having already set mInfo and mMap.
     */
    private void switchToInfo() {
        if (mMarker.getIndexPage() != null) {
            mInfo.setVisible(false);
            mMap.setVisible(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.marker_content,
                    MarkerPageFrag.newInstance(mMarker), "page").commit();
        }
    }

    /**
     * Map fragment showing a single pin for the marker in its arguments. onViewCreated asks for
     * the map asynchronously, and onMapReady configures it and places the pin and the camera.
     * onDestroyView clears the map and its listeners. The marker is read on attach and dropped on
     * detach.
     */
    public static class MarkerMapFrag extends SupportMapFragment implements
            GoogleMap.OnInfoWindowClickListener,
            GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
        static final String ARG_MARKER = "guide";

        private MapMarker mMarker;
        private GoogleMap mMap;
        private MapMarkerPin mMarkerPin;

        public static MarkerMapFrag newInstance(MapMarker marker) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_MARKER, marker);
            MarkerMapFrag f = new MarkerMapFrag();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mMarker = (MapMarker) getArguments().getSerializable(ARG_MARKER);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mMarker = null;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Disable 3D tilting & rotation
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            // Disable compass
            googleMap.getUiSettings().setCompassEnabled(false);

            mMap.setOnInfoWindowClickListener(this);
            mMap.setInfoWindowAdapter(this);

            mMarkerPin = new MapMarkerPin(mMarker, createCommPopup(getActivity()));
            mMarkerPin.setMarker(googleMap.addMarker(mMarkerPin.getMarkerOptions()));

            // Location
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mMarker.getPosition()), 15));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getMapAsync(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // mMap is still null if the view goes away before onMapReady ran; removing the
            // listeners stops the map from calling back into this fragment.
            if (null != mMap) {
                mMap.clear();
                // release listeners
                mMap.setOnInfoWindowClickListener(null);
                mMap.setInfoWindowAdapter(null);
                mMap = null;
            }
            mMarkerPin = null;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            ((MarkerDetailActivity) getActivity()).switchToInfo();
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default info window frame, and getInfoContents
            // supplies only the content inside it.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return mMarkerPin.getPopupView(getActivity(), mMap);
        }

        private static View createCommPopup(final Context context) {
            // Title and subtitle are capped at 75% of the screen width, so on a 1080-pixel-wide
            // display each one wraps at 810 pixels.
            View v = View.inflate(context, R.layout.map_marker_popup, null);
            // Info window only takes a certain percentage of the screen width.
            float scaleFactor = .75f;
            ((TextView) v.findViewById(R.id.comm_title)).setMaxWidth((int)
                    (context.getResources().getDisplayMetrics().widthPixels * scaleFactor));
            ((TextView) v.findViewById(R.id.comm_subtitle)).setMaxWidth((int)
                    (context.getResources().getDisplayMetrics().widthPixels * scaleFactor));
            return v;
        }
    }
}
