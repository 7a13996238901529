/*
 * Hosts a Google map inside a code-built frame and adds an optional "tracking" mode in which the
 * camera follows the device location from the fused location provider. The nested map fragment is
 * created in onViewCreated, and once the map is ready a toolbar class (chosen by an XML attribute)
 * is built by reflection and placed over the map. Tracking goes from startTracking through a
 * generated permission check to checkLocationSettings, and then to startTrackingInternal, whose
 * location streams feed onLocationChanged. Touching the map pauses following for 9 seconds through
 * a Handler message, and onPause cancels all location subscriptions while onResume restarts them.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.IMapToolbar;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.guide.util.Utils;
import com.cynovik.guide.view.TouchableFrameLayout;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Guide;

import io.reactivex.disposables.CompositeDisposable;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@SuppressWarnings({"WeakerAccess", "unused", "MissingPermission"})
@RuntimePermissions
public class TrackableMapFrag extends Fragment implements TouchableFrameLayout.MapTouchListener,
        IMapToolbar.OnLocateMeClickListener {

    // Used as the log tag for every error logged from the location subscriptions below.
    private static final String TAG = TrackableMapListener.class.getName();
    private static final int MSG_FINISH_TOUCH = 0;
    // Accuracy thresholds checked in ascending order by updateAccuracy; a value below a threshold
    // selects the matching icon level.
    private static final int SATELLITE_SIGNAL_HIGH_ACCURACY = 20;
    private static final int SATELLITE_SIGNAL_MED_ACCURACY = 80;
    private static final int SATELLITE_SIGNAL_LOW_ACCURACY = 200;
    // Image levels given to the satellite drawable, from 0 (no signal) up to 3 (strong signal).
    private static final int SATELLITE_SIGNAL_LEVEL_NONE = 0;
    private static final int SATELLITE_SIGNAL_LEVEL_LOW = 1;
    private static final int SATELLITE_SIGNAL_LEVEL_MED = 2;
    private static final int SATELLITE_SIGNAL_LEVEL_HIGH = 3;

    // Shared by checkLocationSettings and startTrackingInternal, so the settings check covers the
    // same request that is later streamed. In integer arithmetic 1000 / 60 is 16, so the fastest
    // interval is 16 ms.
    private static final LocationRequest HIGH_REQUEST = LocationRequest.create()
            .setInterval(2000)
            .setFastestInterval(1000 / 60)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // Request code for the settings-resolution dialog, matched again in onActivityResult.
    private static final int REQUEST_CHECK_SETTINGS = 0x26;

    @Nullable
    private FusedLocationProviderClient mFusedLocationClient;
    @Nullable
    private GoogleMap mMap;
    // Callback held from getMapAsync when the nested map fragment did not yet exist; it is
    // delivered once and cleared in onMapReady.
    @Nullable
    private OnMapReadyCallback mMapReadyCallback;
    @Nullable
    private GoogleMapOptions mMapOptions;

    // Toolbar implementation built reflectively in onMapReady; onInflate can replace it.
    private Class<? extends IMapToolbar> mMapToolbarClass = MapToolbar.class;
    private IMapToolbar mMapToolbar;

    // A value of -1 means no toolbar layout has been set yet; onAttach fills in defaults only
    // while it is still negative.
    private int mToolbarGravity = -1;
    private int mToolbarMarginBottom;
    private int mToolbarMarginTop;
    private int mToolbarMarginRight;
    private int mToolbarMarginLeft;

    // Holds every live location subscription. dispose() swaps in a new instance, because a
    // disposed CompositeDisposable disposes anything added to it afterwards.
    private CompositeDisposable mDisposable = new CompositeDisposable();
    // Tracked by hand in onResume and onPause so that the asynchronous location callbacks can tell
    // whether the fragment is in the foreground.
    private boolean mResumed = false;
    private boolean mTrackingMode = false;
    // True while the user is interacting with the map during tracking. It suppresses auto-follow
    // in onLocationChanged until MSG_FINISH_TOUCH clears it.
    private boolean mTouchingMode = false;
    private TrackableMapListener mListener;
    private SupportMapFragment mMapFragment;
    @Nullable
    private TouchableFrameLayout mContainer;
    @Nullable
    private ImageView mSatelliteSignal;
    @Nullable
    private CompassFrag.Compass mCompass;
    @Nullable
    private FrameLayout mLayout;

    // Created with the no-argument constructor, so it runs on the looper of the thread that builds
    // the fragment. It only handles the end-of-touch timeout set in onTouchEvent.
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FINISH_TOUCH) {
                // When the timeout fires, following resumes and the last known location is fetched
                // at once, so the camera recentres without waiting for the next update.
                mTouchingMode = false;
                mDisposable.add(LocationUtil.lastLocation(mFusedLocationClient)
                        .subscribe(TrackableMapFrag.this::onLocationChanged,
                                e -> Log.e(TAG, "get last location error", e)));
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Defaults are used here only when onInflate has not already given a gravity. They place
        // the toolbar at the bottom right, 12 dp from the right edge and with a bottom margin of
        // getTopMargin() (10 dp, or 20 dp on tablets).
        if (mToolbarGravity < 0) {
            mToolbarGravity = Gravity.BOTTOM | Gravity.RIGHT;
            mToolbarMarginLeft = 0;
            mToolbarMarginRight = getRightMargin();
            mToolbarMarginTop = 0;
            mToolbarMarginBottom = getTopMargin();
        }
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs,
                          @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // The same XML attributes are also read as map options, which are passed to the nested
        // SupportMapFragment in onViewCreated.
        mMapOptions = GoogleMapOptions.createFromAttributes(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrackableMapFrag);
        try {
            // The mapToolbar attribute holds a fully qualified class name. A blank value or a
            // class that cannot be found falls back to MapToolbar, and the class must offer an
            // (Activity, GoogleMap) constructor for onMapReady.
            String mapManager = ta.getString(R.styleable.TrackableMapFrag_mapToolbar);
            if (StringUtils.isNotBlank(mapManager)) {
                //noinspection unchecked
                mMapToolbarClass = (Class<? extends IMapToolbar>) Class.forName(mapManager);
            } else {
                mMapToolbarClass = MapToolbar.class;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mMapToolbarClass = MapToolbar.class;
        }
        // The attribute defaults match those in onAttach. Because mToolbarGravity is now
        // non-negative, onAttach leaves these values alone.
        mToolbarGravity = ta.getInteger(R.styleable.TrackableMapFrag_mapToolbarGravity, Gravity.BOTTOM | Gravity.RIGHT);
        mToolbarMarginLeft = ta.getDimensionPixelSize(R.styleable.TrackableMapFrag_mapToolbarMarginLeft, 0);
        mToolbarMarginRight = ta.getDimensionPixelSize(R.styleable.TrackableMapFrag_mapToolbarMarginRight, getRightMargin());
        mToolbarMarginTop = ta.getDimensionPixelSize(R.styleable.TrackableMapFrag_mapToolbarMarginTop, 0);
        mToolbarMarginBottom = ta.getDimensionPixelSize(R.styleable.TrackableMapFrag_mapToolbarMarginBottom, getTopMargin());
        ta.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built in code rather than inflated. Children added later draw above
        // earlier ones, so the map container goes first and the satellite icon and compass overlay
        // it. The toolbar is added on top only once the map is ready.
        Context context = getActivity();
        FrameLayout layout = new FrameLayout(context);

        addMapContainer(context, layout);
        addSatelliteSignal(context, layout);
        addCompassView(context, layout);

        return mLayout = layout;
    }

    private void addMapContainer(Context context, FrameLayout layout) {
        mContainer = new TouchableFrameLayout(context);
        // This id is the target container for the nested map fragment transaction in
        // onViewCreated.
        mContainer.setId(R.id.trackable_map_container);
        // Touches on the map reach onTouchEvent through this listener, which drives the
        // pause-following timeout.
        mContainer.setMapTouchListener(this);
        layout.addView(mContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void addSatelliteSignal(Context context, FrameLayout layout) {
        mSatelliteSignal = new ImageView(context);
        // setForceDarkAllowed exists only from API 29. Turning it off keeps the signal icon's
        // colours from being inverted by force dark.
        if (Build.VERSION.SDK_INT >= 29) {
            mSatelliteSignal.setForceDarkAllowed(false);
        }
        mSatelliteSignal.setId(R.id.satellite_signal);
        mSatelliteSignal.setImageResource(R.drawable.tourguide_satellite_sginal);
        // Hidden until setShowSatelliteSignal(true) is called.
        mSatelliteSignal.setVisibility(View.GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The 12 dp side inset mirrors the compass's right margin on the opposite corner.
        params.leftMargin = getRightMargin();
        params.topMargin = getTopMargin();
        layout.addView(mSatelliteSignal, params);
    }

    private void addCompassView(Context context, FrameLayout layout) {
        mCompass = new CompassFrag.Compass(context, true);
        mCompass.setId(R.id.topbar_compass);
        mCompass.setVisibility(View.GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.getPixelFromDp(getResources(), 35),
                Utils.getPixelFromDp(getResources(), 35));
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = getRightMargin();
        params.topMargin = getTopMargin();
        layout.addView(mCompass, params);
    }

    // Returns 20 dp on tablets and 10 dp elsewhere. It is also used as the toolbar's default
    // bottom margin.
    private int getTopMargin() {
        return Utils.getPixelFromDp(getResources(), GuideApp.sIsTablet ? 20 : 10);
    }

    private int getRightMargin() {
        return Utils.getPixelFromDp(getResources(), 12);
    }

    // Before onCreateView or after onDestroyView the view is null, so the call does nothing.
    public void setShowSatelliteSignal(boolean showSatelliteSignal) {
        if (mSatelliteSignal != null) {
            mSatelliteSignal.setVisibility(showSatelliteSignal ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowCompass(boolean showCompass) {
        if (mCompass != null) {
            mCompass.setVisibility(showCompass ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowLocateMeButton(boolean showLocateMeButton) {
        if (mMapToolbar != null) {
            mMapToolbar.setShowLocateMeButton(showLocateMeButton);
        }
    }

    // The thresholds are checked from tightest to loosest, and the first match wins. For example,
    // 50 is not below 20 but is below 80, giving level 2. A value of 20 also gives level 2. A
    // value of 250 passes no threshold and gives level 0.
    public void updateAccuracy(float accuracy) {
        if (mSatelliteSignal == null) {
            return;
        }

        if (accuracy < SATELLITE_SIGNAL_HIGH_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_HIGH);
        } else if (accuracy < SATELLITE_SIGNAL_MED_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_MED);
        } else if (accuracy < SATELLITE_SIGNAL_LOW_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_LOW);
        } else {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_NONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The nested fragment is looked up by tag first, because after recreation the child
        // manager restores it. Adding it again would put a second map into the container.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("real_map");
        if (mMapFragment == null) {
            mMapFragment = mMapOptions != null ? SupportMapFragment.newInstance(mMapOptions)
                    : SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.trackable_map_container,
                    mMapFragment, "real_map").commit();
        }
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // The my-location layer is only turned on when tracking was requested before the
                // map became ready and permission is already granted.
                if (mTrackingMode && LocationUtil.hasLocationPermission(getContext())) {
                    googleMap.setMyLocationEnabled(true);
                }
                // The toolbar survives only until onDestroyView, so a recreated view builds a new
                // toolbar here. Any reflection failure, such as a missing (Activity, GoogleMap)
                // constructor, is rethrown as a RuntimeException.
                if (mMapToolbar == null) {
                    try {
                        mMapToolbar = mMapToolbarClass.getConstructor(Activity.class, GoogleMap.class)
                                .newInstance(requireActivity(), googleMap);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // The toolbar's own layout params are copied so that its size is kept, while
                    // gravity and margins come from onInflate or onAttach.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            mMapToolbar.getView().getLayoutParams());
                    lp.gravity = mToolbarGravity;
                    lp.topMargin = mToolbarMarginTop;
                    lp.bottomMargin = mToolbarMarginBottom;
                    lp.rightMargin = mToolbarMarginRight;
                    lp.leftMargin = mToolbarMarginLeft;
                    mLayout.addView(mMapToolbar.getView(), lp);
                    mMapToolbar.setOnLocateMeClickListener(TrackableMapFrag.this);
                }
                // The field is cleared before the callback is invoked, so the pending callback
                // runs at most once even if it calls getMapAsync again.
                OnMapReadyCallback callback = mMapReadyCallback;
                mMapReadyCallback = null;
                if (callback != null) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view-bound reference is dropped here. The setters above check for null, so calls
        // between views do nothing instead of touching stale views.
        mMapFragment = null;
        mMap = null;
        mMapReadyCallback = null;
        if (mMapToolbar != null) {
            mMapToolbar.destroy();
        }
        mMapToolbar = null;
        mContainer = null;
        mSatelliteSignal = null;
        mCompass = null;
        mLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // When tracking was left on, coming back re-runs the settings check, which restarts the
        // subscriptions that onPause disposed. Without permission, nothing restarts until tracking
        // is toggled again.
        if (mTrackingMode) {
            if (LocationUtil.hasLocationPermission(getContext())) {
                checkLocationSettings();
            }
            mTouchingMode = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // All location subscriptions are cancelled while the fragment is in the background. The
        // pending touch timeout is also dropped so that it cannot fire and resubscribe.
        dispose();
        if (mTrackingMode) {
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            mTouchingMode = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the settings-resolution dialog launched in checkLocationSettings. Declining
        // stops tracking entirely, while accepting starts the location streams.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode != Activity.RESULT_OK) {
                stopTrackingInternal();
            } else {
                startTrackingInternal();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the generated dispatcher, which calls the @NeedsPermission,
        // @OnPermissionDenied or @OnNeverAskAgain method.
        TrackableMapFragPermissionsDispatcher.onRequestPermissionsResult(this,
                requestCode, grantResults);
    }

    // If the nested map fragment exists, the request goes straight to it. Otherwise only the
    // latest callback is kept, so a second call before onViewCreated replaces the first.
    public void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
        if (mMapFragment != null) {
            mMapReadyCallback = null;
            mMapFragment.getMapAsync(onMapReadyCallback);
        } else {
            mMapReadyCallback = onMapReadyCallback;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        // Each touch during tracking restarts the 9000 ms (1000 * 9) timeout, so following resumes
        // 9 s after the last touch.
        if (mTrackingMode) {
            mTouchingMode = true;
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            mHandler.sendEmptyMessageDelayed(MSG_FINISH_TOUCH, 1000 * 9);
        }
    }

    // Both guards are rechecked because this is reached asynchronously from the settings check and
    // from onActivityResult. The last known location gives an immediate fix, and the HIGH_REQUEST
    // stream supplies later ones, both flowing into onLocationChanged.
    private void startTrackingInternal() {
        if (mResumed && mTrackingMode) {
            mDisposable.addAll(
                    LocationUtil.lastLocation(mFusedLocationClient)
                            .subscribe(this::onLocationChanged,
                                    e -> Log.e(TAG, "get last location error", e)),
                    LocationUtil.updates(mFusedLocationClient, HIGH_REQUEST)
                            .subscribe(this::onLocationChanged,
                                    e -> Log.e(TAG, "request location failed", e)));
        }
    }

    // Dereferences mMapToolbar, so it requires the map to have become ready. It resets both flags,
    // cancels the touch timeout and notifies the listener.
    private void stopTrackingInternal() {
        dispose();
        mTrackingMode = false;
        mTouchingMode = false;
        mHandler.removeMessages(MSG_FINISH_TOUCH);
        mMapToolbar.setTracking(false);
        if (mListener != null) {
            mListener.onTrackStopped();
        }
    }

    private void dispose() {
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(PermissionRequest request) {
        showRationaleDialog(R.string.permission_location_rationale, request);
    }

    // Dismissing the rationale by touching outside is disabled, so the request always ends through
    // proceed() or cancel().
    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        new MaterialAlertDialogBuilder(requireContext())
                .setPositiveButton(R.string.ok, (dialog, button) -> request.proceed())
                .setNegativeButton(R.string.cancel, (dialog, button) -> request.cancel())
                .setCancelOnTouchOutside(false)
                .setMessage(messageResId)
                .show();
    }

    // Reached through the generated permission check from startTracking, and directly from
    // onResume after a manual permission check. On success tracking starts. A resolvable failure
    // opens the system dialog whose answer comes back in onActivityResult, and any other failure
    // stops tracking.
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void checkLocationSettings() {
        if (mResumed && mTrackingMode) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(HIGH_REQUEST);
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
            mDisposable.add(LocationUtil.checkSettings(
                    LocationServices.getSettingsClient(requireContext()), builder.build())
                    .subscribe(locationSettingsResponse -> startTrackingInternal(), e -> {
                        if (e instanceof ResolvableApiException) {
                            try {
                                ResolvableApiException ex = (ResolvableApiException) e;
                                startIntentSenderForResult(ex.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException sendEx) {
                                stopTrackingInternal();
                            }
                        } else {
                            stopTrackingInternal();
                        }
                    }));
        }
    }

    public void setTrackableListener(TrackableMapListener listener) {
        this.mListener = listener;
    }

    // These three setters pass straight to mMapToolbar, which exists only after onMapReady, so
    // they must be called once the map is ready.
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMapToolbar.setOnMarkerClickListener(listener);
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapToolbar.setOnMapClickListener(listener);
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mMapToolbar.setOnCameraChangeListener(listener);
    }

    public void showDirectionsButton(Marker marker, boolean showDirections) {
        if (mMapToolbar != null) {
            mMapToolbar.showDirectionsButton(marker, showDirections);
        }
    }

    public void setGuide(Guide guide) {
        mMapToolbar.setGuide(guide);
    }

    @Override
    public void onLocateMeClick() {
        if (mMap == null) {
            return;
        }
        TrackableMapFragPermissionsDispatcher.onLocateMeClickInternalWithPermissionCheck(this);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocateMeClickInternal() {
        // When the build flag is on, each press also toggles tracking. In all cases the camera
        // moves to a fresh location.
        if (BuildConfig.ENABLE_TRACK) {
            toggleTracking();
        }

        // Zoom is raised to at least 12.6 but never lowered. For example, zoom 10 becomes 12.6,
        // while zoom 15 stays 15.
        mDisposable.add(
                LocationUtil.currentLocation(mFusedLocationClient).subscribe(location ->
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()),
                                Math.max(mMap.getCameraPosition().zoom, 12.6F))),
                        e -> Log.e(TAG, "get last location error", e)));
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionDenied() {
        stopTracking();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionNeverAskAgain() {
        stopTracking();
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_permission_required)
                .setMessage(R.string.dialog_message_location_needed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package",
                                LfyMaster.getInstance().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    // The flags are set before the permission check because checkLocationSettings returns early
    // unless mTrackingMode is true. If the fragment is not resumed, the check does nothing and
    // onResume retries it. Requires the toolbar to exist.
    public void startTracking() {
        if (!mTrackingMode) {
            mTrackingMode = true;
            mTouchingMode = false;
            TrackableMapFragPermissionsDispatcher.checkLocationSettingsWithPermissionCheck(this);
            mMapToolbar.setTracking(true);
            if (mListener != null) {
                mListener.onTrackStarted();
            }
        }
    }

    public void stopTracking() {
        if (mTrackingMode) {
            stopTrackingInternal();
        }
    }

    public void toggleTracking() {
        if (mTrackingMode) {
            stopTracking();
        } else {
            startTracking();
        }
    }

    public boolean isTracking() {
        return mTrackingMode;
    }

    // Moves without animation and does nothing before the map is ready. The viewport is the full
    // screen width and the height less 200 dp, with 50 dp of padding. For example, at density 2
    // and a height of 1920 px, the viewport height is 1520 px and the padding is 100 px.
    public void setInitialLatLngBounds(LatLngBounds bounds) {
        if (mMap != null && bounds != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels,
                    (int) (metrics.heightPixels - 200 * metrics.density), (int) (50 * metrics.density)));
        }
    }

    public void setInitialPosition(LatLng location) {
        if (mMap != null && location != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12.6F));
        }
    }

    void onLocationChanged(Location location) {
        // Updates move the camera only in the foreground, while tracking, and when the user is not
        // touching the map.
        if (mResumed && mTrackingMode && !mTouchingMode) {
            animateToLocationIfNotInScreen(location);
        }
    }

    private void animateToLocationIfNotInScreen(Location location) {
        if (location == null || mContainer == null || mMap == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The fix is projected to container pixels. The camera moves only when the point lies on
        // or beyond an edge, so small movements inside the visible map do not cause a camera
        // animation.
        Point point = mMap.getProjection().toScreenLocation(latLng);
        if (point.x <= 0 || point.x >= mContainer.getRight() ||
                point.y <= 0 || point.y >= mContainer.getBottom()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    Math.max(12.6F, mMap.getCameraPosition().zoom)));
        }
    }

    // The padding-only bounds update needs the map view to be laid out, so before measurement the
    // screen size is supplied explicitly with 100 px of padding.
    public void animateToBound(LatLngBounds bounds) {
        View view = getView();
        CameraUpdate update;
        if (view != null && view.getMeasuredWidth() != 0 && view.getMeasuredHeight() != 0) {
            update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            update = CameraUpdateFactory
                    .newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, 100);
        }
        Log.assertLog(mMap != null, "Map should not be null");
        mMap.animateCamera(update);
    }

    // onTrackStarted is fired from startTracking and onTrackStopped from stopTrackingInternal,
    // including stops caused by a denied permission or declined settings.
    public interface TrackableMapListener {
        void onTrackStarted();

        void onTrackStopped();
    }
}
