/*
 * Shows catalog items as pins on a Google map, together with an overlay of map markers and live
 * pins for human guides who share their position. onViewCreated asks for the map and subscribes to
 * catalog and marker updates in one CompositeDisposable. onMapReady then stores the map, places
 * the catalog pins, frames the camera, adds the human-guide subscription to that same disposable,
 * asks for location permission and installs the listeners. A click on a pin selects its item,
 * draws its path and moves the camera; a second click or an info-window click hands it to the host
 * activity through GuideMapCallback. onDestroyView disposes all subscriptions and detaches the
 * map.
 */
package com.cynovik.guide.fragment;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.HumanGuidePin;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class GuideMapFrag will show all the tours and marker on the map
 */
public class GuideMapFrag extends TrackableMapFrag
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
    private static final String TAG = GuideMapFrag.class.getName();

    /**
     * When this argument is non-blank, loadItems adds no catalog pins, and the string is passed to
     * MarkerManager to choose which marker overlay to build.
     */
    public static final String ARG_MARKER_CATEGORIES = "arg_marker_categories";
    /**
     * When true, onCameraChange keeps the marker overlay visible at every zoom level instead of
     * hiding it below zoom 12.
     */
    public static final String ARG_KEEP_MAP_MARKERS = "arg_keep_map_markers";

    /**
     * Null until onMapReady and again after onDestroyView, so public entry points check it before
     * touching the map.
     */
    private GoogleMap mMap;
    private MapMarkerOverlay mMapMarkers;

    /**
     * Holds the CompositeDisposable built in onViewCreated; onMapReady casts it to add the
     * human-guide subscription, so onViewCreated must have run first.
     */
    private Disposable mSubscriber;

    /**
     * Maps each catalog pin on the map to its item; highlightGuide looks up values by reference,
     * and onInfoWindowClick uses the keys to tell catalog pins from overlay pins.
     */
    private HashMap<Marker, LfyCatalogItem> mGuides = new HashMap<>(20);
    /**
     * Path of the selected item, drawn as a polyline; removed on a map click or when another pin
     * is selected.
     */
    private Polyline mTourRoute;

    /**
     * The selected item; a second click on its pin opens it instead of selecting it again.
     */
    private LfyCatalogItem mCurrentGuide;
    private boolean mZoomInToGuide = true;
    /**
     * Tracks the overlay's visibility so setVisible is called only when the zoom crosses the
     * threshold.
     */
    private boolean mVisible = true;
    /**
     * Set in onAttach and read in onMarkerClick to detect an enabled spoken-feedback service.
     */
    private AccessibilityManager accessibilityManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * Does nothing before the map is ready; otherwise the overlay moves the camera, and the
     * directions button appears only if the overlay found a matching marker.
     */
    public void animateToMarker(MapMarker marker, boolean showDirections) {
        if (mMap != null) {
            Marker mapMarker = mMapMarkers.animateToMarker(marker);
            if (mapMarker != null) {
                showDirectionsButton(mapMarker, showDirections);
            }
        }
    }

    /**
     * False when the fragment has no arguments.
     */
    private boolean keepMapMarkersShowing() {
        return getArguments() != null && getArguments().getBoolean(ARG_KEEP_MAP_MARKERS, false);
    }

    /**
     * @param zoomIn Whether clicking to a marker/tour will zoom in or not
     * @return the GuideMapFrag
     */
    public GuideMapFrag setZoomInToGuide(boolean zoomIn) {
        this.mZoomInToGuide = zoomIn;
        return this;
    }

    /**
     * Removes every catalog pin from the map before clearing the index, so loadItems does not
     * leave duplicates; runs on each catalog update.
     */
    public void reloadItems() {
        for (Marker m : mGuides.keySet()) {
            m.remove();
        }

        mGuides.clear();
        loadItems();
    }

    /**
     * Adds one pin per catalog item that passes the category filter; a category of 0 keeps all
     * items, while 3 keeps only items whose category is 3.
     */
    private void loadItems() {
        if (mMap == null) {
            return;
        }

        if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARG_MARKER_CATEGORIES, null))) {
            return;
        }

        LfyMaster master = LfyMaster.getInstance();
        List<LfyCatalogItem> items = master.getCatalogManager().getCatalogItems();
        // Cleared even when no items come back, so the selection never points at a pin that
        // reloadItems removed.
        mCurrentGuide = null;
        if (items == null) {
            return;
        }

        int category = getArguments() != null ? getArguments().getInt("com.cynovik.guide.category_id", 0) : 0;
        for (LfyCatalogItem item : items) {
            if (category != 0 && category != (item.getCategory())) {
                // filter items
                continue;
            }
            File pin = item.getPinImage();
            // The item's own pin image is used if its file exists, else a game or tour drawable;
            // anchor (0.5, 1) puts the bottom centre of the icon on the coordinate.
            final Marker m = mMap.addMarker(new MarkerOptions()
                    .icon(pin.exists() ? BitmapDescriptorFactory.fromPath(pin.getAbsolutePath()) : BitmapDescriptorFactory.fromResource(item.isGame() ? R.drawable.pin_game : R.drawable.pin_tour))
                    .anchor(0.5f, 1f)
                    .draggable(false)
                    .position(Utils.toLatLng(item.getCoordinate())).title(item.getDefaultLocale().getTitle())
            );
            mGuides.put(m, item);
        }
        checkBranchIO();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Removes anything left on the map before the pins are added and the camera is framed
        // around them.
        mMap = map;
        UiSettings settings = map.getUiSettings();
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        map.clear();
        loadItems();
        // isHasItem guards builder.build(), which throws when no point was included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean isHasItem = false;
        for (LfyCatalogItem item : mGuides.values()) {
            builder.include(Utils.toLatLng(item.getCoordinate()));
            isHasItem = true;
        }

        mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(
                requireActivity(), map, getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // with no guides, frame the map markers instead
        if (mGuides.isEmpty() && mMapMarkers != null && mMapMarkers.size() > 0) {
            for (int i = 0; i < mMapMarkers.size(); i++) {
                builder.include(Utils.toLatLng(mMapMarkers.getOverlay(i).getMapMarker().getPosition()));
                isHasItem = true;
            }
        }

        if (isHasItem) {
            // Passing the screen size lets the bounds be applied before the map view is laid out;
            // padding is 30dp, so 60 px at density 2.0.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    width,
                    height,
                    (int) (30 * dm.density)));

            // Caps the zoom at 15 so a single pin or a tight cluster is not shown at maximum zoom.
            CameraPosition camera = map.getCameraPosition();
            if (camera.zoom > 15.0f) {
                map.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
            }
        }

        // Human guides who share their position show as pins; each update refills the pins.
        final PopupOverlay<HumanGuidePin> humanGuides = new PopupOverlay<>(requireActivity(), map);
        // Uses the same category argument as loadItems, so only guides of the shown category are
        // observed.
        int category = getArguments() != null ? getArguments().getInt("com.cynovik.guide.category_id", 0) : 0;
        ((CompositeDisposable) mSubscriber).add(LfyMaster.getInstance().getGameManager().observeHumanGuidePosition(category)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<HumanGuidePosition[]>() {
                            @Override
                            public void accept(HumanGuidePosition[] positions) throws Exception {
                                humanGuides.clearOverlays();
                                for (HumanGuidePosition position : positions) {
                                    if (position.isSharing()) {
                                        humanGuides.addOverlay(new HumanGuidePin(position));
                                    }
                                }
                            }
                        }
                ));

        // Enables the my-location layer at once if permission is already held, otherwise asks for
        // it.
        GuideMapFragPermissionsDispatcher.enableMyLocationWithPermissionCheck(this);

        // Marker, map click and camera listeners go through the parent's setters, while the
        // info-window listener and adapter are set on the map itself; onDestroyView detaches them
        // from the map.
        setOnMarkerClickListener(this);
        setOnMapClickListener(this);
        setOnCameraChangeListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(this);
    }

    /**
     * Package-private so the permission dispatcher can call it; the lint warning is suppressed
     * because the dispatcher checks the permission before calling.
     */
    @SuppressLint("MissingPermission")
    void enableMyLocation() {
        if (mMap != null)
            mMap.setMyLocationEnabled(true);
    }

    /**
     * The dispatcher matches the request code and enables my-location only when every permission
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        GuideMapFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Both subscriptions deliver on the main thread because their handlers change the map; a
     * marker update drops the old overlay and rebuilds it once the map is available.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);

        mSubscriber = new CompositeDisposable(
                LfyMaster.getInstance().getCatalogManager().observeUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<LfyMaster.LfyCatalogManager>() {
                            @Override
                            public void accept(LfyMaster.LfyCatalogManager lfyCatalogManager) throws Exception {
                                reloadItems();
                            }
                        }
                ),
                LfyMaster.getInstance().getMarkerManager().observeUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Consumer<LfyMaster.LfyMarkerManager>() {
                            @Override
                            public void accept(LfyMaster.LfyMarkerManager lfyMarkerManager) throws Exception {
                                if (mMapMarkers != null) {
                                    mMapMarkers.clearOverlays();
                                    mMapMarkers = null;
                                }

                                getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(
                                                getActivity(),
                                                googleMap,
                                                getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);
                                    }
                                });
                            }
                        }
                )
        );
    }

    /**
     * Disposing first stops update callbacks from reaching the map; mMap is nulled before clearing
     * so later callers see no map.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSubscriber.dispose();
        mSubscriber = null;
        if (mMap != null) {
            GoogleMap map = mMap;
            mMap = null;

            map.clear();
            map.setOnMarkerClickListener(null);
            map.setOnInfoWindowClickListener(null);
            map.setOnMapClickListener(null);
            map.setInfoWindowAdapter(null);
        }

        mGuides.clear();
        mMapMarkers = null;
        mTourRoute = null;
        mCurrentGuide = null;
    }

    /**
     * Runs checkBranchIO only once the map exists, since loadItems also calls it after placing
     * pins.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.mMap != null) {
            checkBranchIO();
        }
    }

    /**
     * Below zoom 12 the overlay is hidden and from 12 on it is shown; at zoom 11.5 with mVisible
     * true it flips to hidden, at 13 with mVisible false it flips back.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (keepMapMarkersShowing()) {
            if (!mVisible) {
                mVisible = true;
                if (mMapMarkers != null) {
                    mMapMarkers.setVisible(true);
                }
            }
        } else {
            // markers are only shown from zoom level 12 on
            if (((cameraPosition.zoom >= 12.0f) && !mVisible) ||
                    ((cameraPosition.zoom < 12.0f) && mVisible)) {
                mVisible = !mVisible;
                if (mMapMarkers != null) {
                    mMapMarkers.setVisible(mVisible);
                }
            }
        }
    }

    /**
     * A tap on empty map clears the route and selection, so the next pin click selects rather than
     * opens.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mTourRoute != null) {
            mTourRoute.remove();
            mTourRoute = null;
        }
        mCurrentGuide = null;
    }

    /**
     * Finds the item's pin by reference; bringUp is passed as clickedByUser, so true on an already
     * selected item opens it.
     */
    public void highlightGuide(LfyCatalogItem item, boolean openTour, boolean bringUp) {
        for (Map.Entry<Marker, LfyCatalogItem> iterator : mGuides.entrySet()) {
            if (iterator.getValue() == item) {
                Marker marker = iterator.getKey();
                onMarkerClick(marker, bringUp);
                showDirectionsButton(marker, openTour);
                break;
            }
        }
    }

    /**
     * Selecting a new pin replaces the route; an item with more than one path point gets a 3-width
     * polyline and the camera frames the path (or just centres when zooming is off).
     */
    private void onMarkerClick(Marker marker, boolean clickedByUser) {
        if (mCurrentGuide != null && mCurrentGuide.equals(mGuides.get(marker))) {
            if (clickedByUser) {
                onInfoWindowClick(marker);
            }
            return;
        }

        if (mTourRoute != null) {
            mTourRoute.remove();
            mTourRoute = null;
        }

        mCurrentGuide = mGuides.get(marker);
        if (mCurrentGuide != null) {
            if (mCurrentGuide.getPath() != null && mCurrentGuide.getPath().size() > 1) {
                List<Coordinate> coordinates = mCurrentGuide.getPath();

                PolylineOptions routeOpts = new PolylineOptions().color(mCurrentGuide.getPathColor()).width(3);
                LatLngBounds.Builder bld = new LatLngBounds.Builder();
                for (Coordinate c : coordinates) {
                    routeOpts.add(Utils.toLatLng(c));
                    bld.include(Utils.toLatLng(c));
                }

                if (mZoomInToGuide) {
                    animateToBound(bld.build());
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(mCurrentGuide.getCoordinate())));
                }
                mTourRoute = mMap.addPolyline(routeOpts);
            } else {
                // Without a usable path the camera frames a box of 0.05 degrees around the
                // coordinate, so latitude 48.20 spans 48.15 to 48.25.
                if (mZoomInToGuide) {
                    LatLngBounds.Builder bld = new LatLngBounds.Builder();
                    Coordinate coord = mCurrentGuide.getCoordinate();
                    double offset = 0.05;
                    bld.include(new LatLng(coord.latitude - offset, coord.longitude - offset));
                    bld.include(new LatLng(coord.latitude + offset, coord.longitude + offset));
                    bld.include(new LatLng(coord.latitude + offset, coord.longitude - offset));
                    bld.include(new LatLng(coord.latitude - offset, coord.longitude + offset));
                    animateToBound(bld.build());
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(mCurrentGuide.getCoordinate())));
                }
            }
        }
        // Pins not in mGuides leave mCurrentGuide null and only show their info window; with
        // spoken feedback on, the pin opens right away.
        marker.showInfoWindow();
        if (accessibilityManager != null && accessibilityManager.isEnabled() && !accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty()) {
            onInfoWindowClick(marker);
        }
    }

    /**
     * Returning true consumes the click so the map's default centring and info-window behaviour
     * does not run over this handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        onMarkerClick(marker, true);
        return true;
    }

    /**
     * The host activity must implement GuideMapCallback; opening a guide clears the selection so
     * the next click on its pin selects it again.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (mGuides.containsKey(marker)) {
            final LfyCatalogItem item = mGuides.get(marker);
            ((GuideMapCallback) getActivity()).openGuide(item, GuideMapFrag.this);
            mCurrentGuide = null;
        } else {
            final MapMarkerPin pin = mMapMarkers.getPin(marker);
            if (pin != null) {
                ((GuideMapCallback) getActivity()).openMarker(pin.getMapMarker(), GuideMapFrag.this);
            }
        }
    }

    /**
     * The overlay's own view wins; other markers get a centred title with a right arrow, at most
     * 80% of the screen width, e.g. 864 px on a 1080 px screen.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View view = mMapMarkers.getInfoWindow(marker);
        if (view != null) {
            return view;
        }

        TextView contents = new TextView(getActivity());
        contents.setText(marker.getTitle());
        contents.setGravity(Gravity.CENTER);
        contents.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right, 0);
        contents.setCompoundDrawablePadding(10);
        contents.setContentDescription(marker.getTitle());
        contents.setMaxWidth((int) (0.8 * getResources().getDisplayMetrics().widthPixels));
        return contents;
    }

    /**
     * Returning null makes the map use its default frame and ask getInfoContents for the inside.
     */
    @Override
    public View getInfoWindow(Marker arg0) {
        return null;
    }

    private void checkBranchIO() {
    }

    /**
     * Implemented by the host activity; onInfoWindowClick casts the activity to it.
     */
    public interface GuideMapCallback {
        void openGuide(LfyCatalogItem item, GuideMapFrag guideMapFrag);

        void openMarker(MapMarker marker, GuideMapFrag guideMapFrag);

        void redeemCode(String code);
    }
}
