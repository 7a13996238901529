/*
 * Builds a floating control bar over a Google map, with directions, map-style and locate-me
 * buttons plus a hidden style selector. It installs its own marker, map-click and camera
 * listeners, which update the bar before passing each event to the listener a caller registered. A
 * guide given to setGuide creates a tour tile overlay once. If that overlay's tiles are available,
 * the offline style is selected; otherwise normal or hybrid is chosen by build settings. Marker
 * taps set the current marker, which drives the directions button, the navigation intent and an
 * optional asynchronous driving route drawn as a polyline.
 */
package com.cynovik.guide.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.tour.OSMTileProvider;
import com.cynovik.guide.map.tour.TileProvider;
import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Guide;

public class MapToolbar implements View.OnClickListener, RoutingListener, IMapToolbar {
    private static final String TAG = "MapToolbar";
    /**
     * Horizontal pill of map-style labels separated by dividers. The selected or pressed label is
     * tinted by multiplying a fixed colour over its full-height column.
     */
    public static class MapTypeSelectorView extends LinearLayout {
        private Paint mPaint;

        public MapTypeSelectorView(Context context) {
            super(context);
            init();
        }

        private void init() {
            setOrientation(HORIZONTAL);

            // Padding is not clipped, so children may draw into the padding area.
            setClipToPadding(false);

            setBackgroundResource(R.drawable.bg_bubble);
            setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.map_type_divider,
                    getContext().getTheme()));

            setShowDividers(SHOW_DIVIDER_MIDDLE);

            // Multiply blending darkens what is already drawn under the chosen label instead of
            // painting a flat block over it.
            mPaint = new Paint();
            mPaint.setColor(0xFF1E9B82);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }

        @Override
        public void draw(Canvas canvas) {
            // An offscreen layer makes the multiply tint blend only with this view's own
            // background, not with the map behind it; restoreToCount then composites the layer
            // back.
            int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Every touch on the selector forces a redraw, so a label's pressed tint appears or
            // clears. Returning false lets the touch still reach the labels.
            invalidate();
            return false;
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // The tint is drawn before the child, so the label text stays on top of its
            // highlighted column.
            if (child.isSelected() || child.isPressed()) {
                canvas.drawRect(child.getLeft(), 0, child.getRight(), getHeight(), mPaint);
            }

            return super.drawChild(canvas, child, drawingTime);
        }
    }

    private Guide mGuide;
    private View mLayout;
    private GoogleMap mGoogleMap;
    private ImageView mSwitchTypeBtn;
    private ImageView mLocateMeBtn;
    private View mMapTypeSelector;
    private TextView mTypeNormal;
    private TextView mTypeHybrid;
    private TextView mTypeOffline;
    private View mBtnDirections;
    /**
     * Shows mTourMapProvider's tiles and is assigned together with it, so whenever the provider is
     * non-null this overlay is too.
     */
    private TileOverlay mTourMapOverlay;
    private GoogleMap.OnMarkerClickListener mMarkerListener;
    private GoogleMap.OnMapClickListener mMapListener;
    /**
     * Marker last tapped or passed to showDirectionsButton, and null after a map tap. It decides
     * whether the directions button shows and where navigation goes.
     */
    private Marker mMarker;
    /**
     * Last route line drawn by onRoutingSuccess; cancelRouting removes it.
     */
    private Polyline mPoyline;
    /**
     * Pending route request; it is cancelled and cleared before any new request starts.
     */
    private Routing mRouting;
    /**
     * Tile source for the guide's own map, created at most once by addTourMapOverlay; it stays
     * null until a guide is set.
     */
    private TileProvider mTourMapProvider;
    private OnLocateMeClickListener mOnLocateMeClickListener;
    private GoogleMap.OnCameraChangeListener mCameraChangeListener;
    private Activity mActivity;

    /**
     * Google's built-in toolbar, my-location button and zoom buttons are turned off, leaving this
     * bar's controls as the only ones. initView must run before initMap because the map listeners
     * touch mMapTypeSelector and the directions button.
     */
    public MapToolbar(Activity activity, GoogleMap googleMap) {
        mActivity = activity;
        this.mGoogleMap = googleMap;
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        initView(activity);
        initMap();
    }

    /**
     * Builds three labels of equal 70dp width that share the onClick handler. Normal starts
     * selected, and offline starts hidden.
     */
    private MapTypeSelectorView initSelectorView(Context context) {
        MapTypeSelectorView view = new MapTypeSelectorView(context);

        int textWidth = Utils.getPixelFromDp(context.getResources(), 70);
        ColorStateList colorStateList = ResourcesCompat.getColorStateList(context.getResources(), R.color.map_type_text_color, context.getTheme());

        mTypeNormal = new TextView(context);
        mTypeNormal.setGravity(Gravity.CENTER);
        mTypeNormal.setText(R.string.map);
        mTypeNormal.setTextColor(colorStateList);
        mTypeNormal.setSelected(true);
        mTypeNormal.setOnClickListener(this);
        view.addView(mTypeNormal, new LinearLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        mTypeHybrid = new TextView(context);
        mTypeHybrid.setGravity(Gravity.CENTER);
        mTypeHybrid.setText(R.string.hybrid);
        mTypeHybrid.setTextColor(colorStateList);
        mTypeHybrid.setOnClickListener(this);
        view.addView(mTypeHybrid, new LinearLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        mTypeOffline = new TextView(context);
        mTypeOffline.setGravity(Gravity.CENTER);
        mTypeOffline.setText(R.string.offline_map);

        mTypeOffline.setTextColor(colorStateList);

        // Made visible only by addTourMapOverlay, and only when the provider reports its tiles
        // available.
        mTypeOffline.setVisibility(View.GONE);
        mTypeOffline.setOnClickListener(this);
        view.addView(mTypeOffline, new LinearLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Stacks the hidden style selector above a right-aligned row of three 32dp buttons, each with
     * a 5dp left margin. The directions button starts hidden until a marker is chosen.
     */
    private void initView(Context context) {
        int padding = Utils.getPixelFromDp(context.getResources(), 5);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);

        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMapTypeSelector = initSelectorView(context);
        // The selector is shown only by the switch button when the offline style exists; every
        // marker, map, locate-me or label tap hides it again.
        mMapTypeSelector.setVisibility(View.GONE);
        mMapTypeSelector.setPadding(0, 0, 0, padding);
        layout.addView(mMapTypeSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getPixelFromDp(context.getResources(), 40)));

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        // This one params object is passed to all three buttons, so a later change to it affects
        // each of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getPixelFromDp(context.getResources(), 32), Utils.getPixelFromDp(context.getResources(), 32));
        params.leftMargin = padding;

        ImageView directionsBtn = new ImageView(context);
        directionsBtn.setImageResource(R.drawable.button_directions);
        directionsBtn.setContentDescription(context.getString(R.string.btn_directions));
        toolbar.addView(directionsBtn, params);

        ImageView switchType = new ImageView(context);
        // The description names the style a tap would switch to, starting at hybrid because normal
        // is the initial selection.
        switchType.setContentDescription(context.getString(R.string.btn_switch_map_style, context.getString(R.string.hybrid)));
        switchType.setImageResource(R.drawable.button_map_settings);
        toolbar.addView(switchType, params);

        ImageView locateMeBtn = new ImageView(context);
        locateMeBtn.setContentDescription(context.getString(R.string.btn_locate_me));
        locateMeBtn.setImageResource(R.drawable.button_locate);
        toolbar.addView(locateMeBtn, params);

        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toolbarParams.gravity = Gravity.RIGHT;
        layout.addView(toolbar, toolbarParams);

        mBtnDirections = directionsBtn;
        mSwitchTypeBtn = switchType;
        mLocateMeBtn = locateMeBtn;

        mBtnDirections.setOnClickListener(this);
        mSwitchTypeBtn.setOnClickListener(this);
        mLocateMeBtn.setOnClickListener(this);

        mBtnDirections.setVisibility(View.GONE);

        mLayout = layout;
    }

    private void initMap() {
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Remembers the tapped marker so the directions button appears for it; any route
                // to an earlier marker is cancelled.
                mMarker = marker;
                updateDirectionsButton(false);
                mMapTypeSelector.setVisibility(View.GONE);
                // With no registered listener this returns false, so the map applies its default
                // marker-tap handling.
                return mMarkerListener != null && mMarkerListener.onMarkerClick(marker);
            }
        });

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng position) {
                // A tap on empty map drops the marker, which hides the directions button and
                // removes any route.
                mMarker = null;
                updateDirectionsButton(false);
                mMapTypeSelector.setVisibility(View.GONE);
                if (mMapListener != null) {
                    mMapListener.onMapClick(position);
                }
            }
        });

        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Zoom is clamped to the tour map's range only when GuideApp.isLauschtour() is
                // true and the overlay is visible. For example, with a maximum of 17, a pinch to
                // 18.5 moves the camera back to zoom 17 at the same target. The camera change that
                // follows is in range, so it does not clamp again.
                if (GuideApp.isLauschtour() && mTourMapProvider != null && mTourMapOverlay.isVisible()) {
                    if (cameraPosition.zoom > mTourMapProvider.getMaximumZoom()) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, mTourMapProvider.getMaximumZoom()));
                    } else if (cameraPosition.zoom < mTourMapProvider.getMinimumZoom()) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, mTourMapProvider.getMinimumZoom()));
                    }
                }
                // The caller's listener receives the position from before any clamp issued just
                // above.
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
        // No guide is set during construction, so this does nothing yet; setGuide calls it again.
        addTourMapOverlay();
    }

    @Override
    public View getView() { return  mLayout; }

    @Override
    public void destroy() {
        // Only an OSM provider has its database closed; other providers and a null provider are
        // left as they are.
        if(mTourMapProvider != null && mTourMapProvider instanceof OSMTileProvider) {
            ((OSMTileProvider) mTourMapProvider).closeDatabase();
        }
    }

    @Override
    public void setGuide(Guide guide) {
        // A later guide does not replace an existing overlay, because addTourMapOverlay returns
        // early once mTourMapProvider is non-null.
        this.mGuide = guide;
        addTourMapOverlay();
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        this.mCameraChangeListener = listener;
    }

    @Override
    public void setOnLocateMeClickListener(OnLocateMeClickListener listener) {
        mOnLocateMeClickListener = listener;
    }

    @Override
    public void setShowLocateMeButton(boolean showLocateMeButton) {
        if (mLocateMeBtn != null) {
            mLocateMeBtn.setVisibility(showLocateMeButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTracking(boolean isTracking) {
        if (mLocateMeBtn != null) {
            mLocateMeBtn.setImageResource(isTracking ? R.drawable.button_locate_active : R.drawable.button_locate);
        }
    }

    /**
     * When show is true and a marker is given, this requests a driving route from the user's
     * location to the marker. A null marker hides the directions button and requests nothing.
     */
    public void showDirectionsButton(Marker marker, boolean show) {
        mMarker = marker;
        updateDirectionsButton(show);
    }

    /**
     * Creates the provider, OSM or tour tiles depending on the guide, and its overlay at z-index
     * 0, then picks the starting style through simulated clicks handled in onClick. The overlay
     * must be assigned before mTypeOffline.performClick, because the offline branch makes it
     * visible.
     */
    private void addTourMapOverlay() {
        if(mGoogleMap != null && mGuide != null && mTourMapProvider == null) {
            mTourMapProvider = mGuide.isOSM() ? new OSMTileProvider(mGuide) : new TourMapTileProvider(mGuide);
            mTourMapOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mTourMapProvider).zIndex(0));
            if (mTourMapProvider.isAvailable()) {
                mTypeOffline.setVisibility(View.VISIBLE);
                mTypeOffline.performClick();
                // With the selector available, the switch button opens it instead of toggling, so
                // its description does not name a target style.
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_map_style));
            } else {
                mTypeOffline.setVisibility(View.GONE);
                if (BuildConfig.SHOW_HYBRID_MAP_DEFAULT) {
                    mTypeHybrid.performClick();
                } else {
                    mTypeNormal.performClick();
                }
                // The description names the style the switch button will change to: hybrid when
                // the map is now normal, otherwise the plain map.
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? R.string.hybrid : R.string.map)));
            }
        }
    }

    private void cancelRouting() {
        if (mRouting != null) {
            // cancel(true) asks the pending request to stop, and clearing the field lets the next
            // request start fresh.
            mRouting.cancel(true);
            mRouting = null;
        }
        if (mPoyline != null) {
            mPoyline.remove();
        }
    }

    /**
     * Each call first drops the pending route and the drawn line. A new route is requested only
     * when showRoute is true, a marker is set and a location fix exists. The button shows whenever
     * a marker is set and BuildConfig.ENABLE_DIRECTIONS is on, whatever showRoute is.
     */
    private void updateDirectionsButton(boolean showRoute) {
        cancelRouting();
        if(mMarker != null) {
            if(showRoute) {
                LatLng position = getCurrentLocation();
                if (position != null) {
                    mRouting = new Routing(AbstractRouting.TravelMode.DRIVING);
                    mRouting.registerListener(this);
                    mRouting.execute(position, mMarker.getPosition());
                } else {
                    Log.e(TAG, "current location cannot be found");
                }
            }
        }

        mBtnDirections.setVisibility(BuildConfig.ENABLE_DIRECTIONS && mMarker != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the my-location layer is off, when no fix exists yet, or when either
     * coordinate is exactly 0.
     */
    private LatLng getCurrentLocation() {
        if (mGoogleMap.isMyLocationEnabled()) {
            Location location = mGoogleMap.getMyLocation();
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        return null;
    }

    /**
     * Opens navigation to the position in the Google Maps app only, using a URI such as
     * google.navigation:q=48.1,11.5. If that app is missing, the exception is printed and nothing
     * else happens. On success, a long toast follows one second later. new Handler() binds to the
     * calling thread's looper, so this must run on a looper thread such as the main thread.
     */
    public static void navigateByGoogleMap(final Activity activity, LatLng position) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        String uri = "google.navigation:q=" + position.latitude + "," + position.longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps").setData(Uri.parse(uri));
        // Attempt to start an activity that can handle the Intent
        try {
            activity.startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.navigation_toast, activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                }
            }, 1000);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One click handler for the three toolbar buttons and the three style labels, which are told
     * apart by reference comparison.
     */
    @Override
    public void onClick(View v) {
        if(v == mBtnDirections) {
            if(mMarker != null) {
                navigateByGoogleMap(mActivity, mMarker.getPosition());
            }
        } else if(v == mSwitchTypeBtn) {
            // When the offline style exists, the switch button opens the three-way selector;
            // otherwise it toggles between normal and hybrid. The selector gets a 35dp right
            // margin while locate-me is visible, and 0 when it is not.
            if (mTypeOffline.getVisibility() == View.VISIBLE) {
                int rightMargin = mLocateMeBtn.getVisibility() == View.VISIBLE ? 35 : 0;
                ((LinearLayout.LayoutParams) mMapTypeSelector.getLayoutParams()).rightMargin = Utils.getPixelFromDp(mActivity.getResources(), rightMargin);
                mMapTypeSelector.setVisibility(View.VISIBLE);
            } else if(mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                // The map becomes hybrid, so the description now names the plain map as the next
                // tap's target.
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(R.string.map)));
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mSwitchTypeBtn.setContentDescription(mActivity.getString(R.string.btn_switch_map_style, mActivity.getString(R.string.hybrid)));
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (v == mLocateMeBtn) {
            if (mOnLocateMeClickListener != null) {
                mOnLocateMeClickListener.onLocateMeClick();
            }
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeNormal) {
            // Each style label sets the map type, hides or shows the tour overlay, marks only
            // itself selected so the selector tints it, and closes the selector.
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if(mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(true);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(false);
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeHybrid) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if(mTourMapOverlay != null) {
                mTourMapOverlay.setVisible(false);
            }
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(true);
            mTypeOffline.setSelected(false);
            mMapTypeSelector.setVisibility(View.GONE);
        } else if (v == mTypeOffline) {
            // This label only becomes visible in addTourMapOverlay after the overlay is created,
            // which this assertion checks.
            Log.assertLog(mTourMapOverlay != null,
                "offline map type selected but tour map overlay is null");
            // Depending on the build flag, the Google base map is either removed or kept as the
            // normal style under the tour tiles.
            if (BuildConfig.HIDE_GOOGLE_MAP_IN_CUSTOM_MAP) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            mTourMapOverlay.setVisible(true);
            mTypeNormal.setSelected(false);
            mTypeHybrid.setSelected(false);
            mTypeOffline.setSelected(true);
            mMapTypeSelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRoutingFailure() {
        // A routing failure only shows a short toast and logs; the marker and the directions
        // button stay as they were.
        Toast.makeText(mActivity, R.string.route_cannot_be_found, Toast.LENGTH_SHORT).show();
        Log.e(TAG, "onRoutingFailure");
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        // A fresh options object copies just the route points, drawn 3 pixels wide in blue. The
        // line is kept so the next cancelRouting can remove it.
        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.color(Color.BLUE);
        polyOptions.width(3);

        polyOptions.addAll(mPolyOptions.getPoints());
        mPoyline = mGoogleMap.addPolyline(polyOptions);
    }
}
