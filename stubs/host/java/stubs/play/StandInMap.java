/*
 * Stand-in for the Play services map renderer behind a GoogleMap (its IGoogleMapDelegate): it
 * keeps the markers, polylines, polygons, circles and tile overlays the code adds, the map type,
 * the camera (moved in Web Mercator on a view of the map surface's size) and the listeners, and
 * answers what the code asks. For the host it plays the user: taps on markers, info windows and
 * the map, and asks tile overlays for the tiles in view as the renderer would.
 */
package stubs.play;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StandInMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int TILE_DP = 256;

    private static final Map<Object, StandInMap> sByHost = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, StandInMap> sByDelegate = Collections.synchronizedMap(new WeakHashMap<>());
    private static StandInMap sLast;

    private final View mSurface;
    private final IGoogleMapDelegate mDelegate;
    private final GoogleMap mGoogleMap;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<MapObject> mObjects = new ArrayList<>();
    private final Map<String, Object> mListeners = new HashMap<>();
    private final Map<String, Object> mUi = new HashMap<>();
    private final Map<String, Object> mSettings = new HashMap<>();
    private final List<CameraPosition> mCameraMoves = new ArrayList<>();
    private final IUiSettingsDelegate mUiSettings;
    private CameraPosition mCamera;
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    private float mMinZoom = MIN_ZOOM;
    private float mMaxZoom = MAX_ZOOM;
    private boolean mMyLocationEnabled;
    private MapObject mInfoWindowMarker;
    private View mInfoWindowView;
    private Runnable mAnimation;
    private Object mAnimationCallback;
    private int mNextId;

    private StandInMap(View surface, GoogleMapOptions options) {
        PlayServices.initialize();
        mSurface = surface;
        mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
        // Only the camera, map type and zoom preferences are taken from the options. The UI
        // settings they carry (compass, zoom controls, gestures) and lite mode are ignored here,
        // though the real map applies them.
        if (options != null) {
            if (options.getCamera() != null) mCamera = options.getCamera();
            if (options.getMapType() >= 0) mMapType = options.getMapType();
            if (options.getMinZoomPreference() != null) mMinZoom = options.getMinZoomPreference();
            if (options.getMaxZoomPreference() != null) mMaxZoom = options.getMaxZoomPreference();
        }
        mDelegate = PlayServices.proxy(IGoogleMapDelegate.class, this::handle);
        mUiSettings = PlayServices.proxy(IUiSettingsDelegate.class, this::uiSettings);
        mGoogleMap = new GoogleMap(mDelegate);
        sByDelegate.put(mDelegate, this);
        sLast = this;
    }

    /** The map shown by a map host (a SupportMapFragment or MapView) on its current surface view. */
    static synchronized StandInMap forHost(Object host, View surface, GoogleMapOptions options) {
        StandInMap map = sByHost.get(host);
        if (map == null || map.mSurface != surface) {
            map = new StandInMap(surface, options);
            sByHost.put(host, map);
        }
        return map;
    }

    // ---- for the host (tests and the start) ----

    /** The stand-in behind a GoogleMap the app was handed. */
    public static StandInMap of(GoogleMap googleMap) {
        for (Field f : GoogleMap.class.getDeclaredFields()) {
            if (f.getType() == IGoogleMapDelegate.class) {
                try {
                    f.setAccessible(true);
                    return sByDelegate.get(f.get(googleMap));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The map of a SupportMapFragment or MapView, or null before it was asked for. */
    public static StandInMap ofHost(Object host) {
        return sByHost.get(host);
    }

    /** The map handed out last. */
    public static StandInMap last() {
        return sLast;
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public List<Marker> getMarkers() {
        List<Marker> list = new ArrayList<>();
        for (MapObject o : objects(MapObject.MARKER)) list.add(new Marker((com.google.android.gms.internal.maps.zzx) o.mDelegate));
        return list;
    }

    public List<Polyline> getPolylines() {
        List<Polyline> list = new ArrayList<>();
        for (MapObject o : objects(MapObject.POLYLINE)) list.add(new Polyline((com.google.android.gms.internal.maps.zzad) o.mDelegate));
        return list;
    }

    public List<Polygon> getPolygons() {
        List<Polygon> list = new ArrayList<>();
        for (MapObject o : objects(MapObject.POLYGON)) list.add(new Polygon((com.google.android.gms.internal.maps.zzaa) o.mDelegate));
        return list;
    }

    public List<Circle> getCircles() {
        List<Circle> list = new ArrayList<>();
        for (MapObject o : objects(MapObject.CIRCLE)) list.add(new Circle((com.google.android.gms.internal.maps.zzl) o.mDelegate));
        return list;
    }

    public List<TileOverlay> getTileOverlays() {
        List<TileOverlay> list = new ArrayList<>();
        for (MapObject o : objects(MapObject.TILE_OVERLAY)) list.add(new TileOverlay((com.google.android.gms.internal.maps.zzag) o.mDelegate));
        return list;
    }

    /** The image source of a marker's icon, e.g. "resource:pin_tour" or "path:/…/pin.png". */
    public static String iconOf(Marker marker) {
        return PlayServices.describe((IObjectWrapper) MapObject.of(marker).get("icon"));
    }

    public static TileProvider tileProviderOf(TileOverlay overlay) {
        return (TileProvider) MapObject.of(overlay).get("tileProvider");
    }

    public int getMapType() {
        return mMapType;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Every camera position the map took, in order. */
    public List<CameraPosition> getCameraMoves() {
        return new ArrayList<>(mCameraMoves);
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** A listener or adapter the code set, by its setter's name, e.g. "setOnMarkerClickListener". */
    public boolean hasListener(String setter) {
        return mListeners.get(setter) != null;
    }

    /** The view shown in the open info window (built from the adapter or title and snippet), or null. */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker == null ? null
                : new Marker((com.google.android.gms.internal.maps.zzx) mInfoWindowMarker.mDelegate);
    }

    /** The user taps a marker: the listener answers, else the info window opens and the camera follows. */
    public void clickMarker(Marker marker) {
        MapObject m = MapObject.of(marker);
        if (!mObjects.contains(m) || !Boolean.TRUE.equals(m.get("visible"))) {
            throw new IllegalStateException("marker not on the map: " + m);
        }
        Object l = mListeners.get("setOnMarkerClickListener");
        boolean consumed = false;
        try {
            if (l != null) consumed = ((com.google.android.gms.maps.internal.zzat) l).zzb(
                    (com.google.android.gms.internal.maps.zzx) m.mDelegate);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (!consumed) {
            showInfoWindow(m);
            startAnimation((map, from) -> new CameraPosition((LatLng) m.get("position"), from.zoom, from.tilt, from.bearing), null);
        }
    }

    /** The user taps the open info window. */
    public void clickInfoWindow() {
        if (mInfoWindowMarker == null) throw new IllegalStateException("no info window is open");
        Object l = mListeners.get("setOnInfoWindowClickListener");
        try {
            if (l != null) ((com.google.android.gms.maps.internal.zzad) l).zzb(
                    (com.google.android.gms.internal.maps.zzx) mInfoWindowMarker.mDelegate);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user taps the map where no marker is: the info window closes. */
    public void clickMap(LatLng position) {
        if (mInfoWindowMarker != null) hideInfoWindow(mInfoWindowMarker);
        Object l = mListeners.get("setOnMapClickListener");
        try {
            if (l != null) ((com.google.android.gms.maps.internal.zzal) l).zzb(position);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tiles the renderer asks the visible tile overlays for, for the screen at the current
     * camera (zoom rounded as the renderer does), keyed "overlayId/z/x/y". NO_TILE answers and
     * nulls are left out.
     */
    public Map<String, Tile> requestVisibleTiles() {
        Map<String, Tile> tiles = new LinkedHashMap<>();
        int z = Math.round(mCamera.zoom);
        int n = 1 << z;
        double[] tl = world(fromScreen(0, 0));
        double[] br = world(fromScreen(Math.max(width(), 1) - 1, Math.max(height(), 1) - 1));
        for (MapObject o : objects(MapObject.TILE_OVERLAY)) {
            if (!Boolean.TRUE.equals(o.get("visible"))) continue;
            TileProvider provider = (TileProvider) o.get("tileProvider");
            for (int y = (int) Math.floor(tl[1] * n); y <= (int) Math.floor(br[1] * n); y++) {
                for (int x = (int) Math.floor(tl[0] * n); x <= (int) Math.floor(br[0] * n); x++) {
                    if (y < 0 || y >= n) continue;
                    int tx = ((x % n) + n) % n;
                    // The provider is called on the caller's thread and in order, whereas the real
                    // renderer calls it from its own background threads.
                    Tile tile = provider.getTile(tx, y, z);
                    if (tile != null && tile != TileProvider.NO_TILE) tiles.put(o.mId + "/" + z + "/" + tx + "/" + y, tile);
                }
            }
        }
        return tiles;
    }

    // ---- the delegate ----

    Context context() {
        return mSurface.getContext();
    }

    int width() {
        return mSurface.getWidth();
    }

    int height() {
        return mSurface.getHeight();
    }

    private float density() {
        return mSurface.getResources().getDisplayMetrics().density;
    }

    private List<MapObject> objects(String kind) {
        List<MapObject> list = new ArrayList<>();
        for (MapObject o : mObjects) if (o.mOpsTable.equals(kind)) list.add(o);
        return list;
    }

    private MapObject add(String kind, Class<?> type, String prefix) {
        MapObject o = new MapObject(this, type, kind, prefix + mNextId++);
        mObjects.add(o);
        return o;
    }

    private Object handle(Method method, Object[] a) throws Exception {
        String name = method.getName();
        if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter") || name.equals("setLocationSource")) {
            mListeners.put(name, a[0]);
            if (name.equals("setOnMapLoadedCallback") && a[0] != null) {
                mMain.post(() -> fire("setOnMapLoadedCallback"));
            }
            return null;
        }
        switch (name) {
            // These are fixed bounds here and ignore the zoom preferences. The real map's maximum
            // level depends on the map type and on the place shown.
            case "getMaxZoomLevel": return MAX_ZOOM;
            case "getMinZoomLevel": return MIN_ZOOM;
            case "getMapType": return mMapType;
            case "setMapType": mMapType = (Integer) a[0]; return null;
            case "getCameraPosition": return mCamera;
            case "getUiSettings": return mUiSettings;
            case "getProjection": return projection(mCamera);
            case "getMyLocation": return mMyLocationEnabled ? FusedLocation.lastKnown(context()) : null;
            case "setMyLocationEnabled":
                if ((Boolean) a[0] && !FusedLocation.hasPermission(context())) {
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                }
                mMyLocationEnabled = (Boolean) a[0];
                return null;
            case "isMyLocationEnabled": return mMyLocationEnabled;
            case "moveCamera":
                stopAnimation();
                moveTo(((PlayServices.CameraMove) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(this, mCamera));
                return null;
            case "animateCamera":
                startAnimation(ObjectWrapper.unwrap((IObjectWrapper) a[0]), null);
                return null;
            case "animateCameraWithCallback":
                startAnimation(ObjectWrapper.unwrap((IObjectWrapper) a[0]), a[1]);
                return null;
            // The duration in a[1] is ignored. Like every animation here, the camera jumps to its
            // target on the next main-looper turn. Listeners hear one move, not the stream of
            // moves a real animation reports.
            case "animateCameraWithDurationAndCallback":
                startAnimation(ObjectWrapper.unwrap((IObjectWrapper) a[0]), a[2]);
                return null;
            case "stopAnimation": stopAnimation(); return null;
            case "clear":
                for (MapObject o : new ArrayList<>(mObjects)) remove(o);
                return null;
            case "setMinZoomPreference": mMinZoom = Math.max(MIN_ZOOM, (Float) a[0]); return null;
            case "setMaxZoomPreference": mMaxZoom = Math.min(MAX_ZOOM, (Float) a[0]); return null;
            case "resetMinMaxZoomPreference": mMinZoom = MIN_ZOOM; mMaxZoom = MAX_ZOOM; return null;
            case "setContentDescription": mSurface.setContentDescription((String) a[0]); return null;
            // These settings are only stored. Padding does not shift the projection or fit, and
            // the target bounds do not limit camera moves here, unlike the real map.
            case "setBuildingsEnabled": case "setTrafficEnabled": case "setPadding": case "setWatermarkEnabled":
            case "setLatLngBoundsForCameraTarget":
                mSettings.put(name.substring(3), a.length == 1 ? a[0] : a.clone());
                return null;
            // Always reports success, where the real map returns whether indoor maps could be
            // enabled.
            case "setIndoorEnabled": mSettings.put("IndoorEnabled", a[0]); return true;
            case "isBuildingsEnabled": return !Boolean.FALSE.equals(mSettings.get("BuildingsEnabled"));
            case "isIndoorEnabled": return !Boolean.FALSE.equals(mSettings.get("IndoorEnabled"));
            case "isTrafficEnabled": return Boolean.TRUE.equals(mSettings.get("TrafficEnabled"));
            // Always returns true, where the real map returns false when the style cannot be
            // parsed.
            case "setMapStyle": mSettings.put("MapStyle", a[0]); return true;
            case "useViewLifecycleWhenInFragment": return false;
            // No building is ever focused here.
            case "getFocusedBuilding": return null;
            case "onCreate": case "onResume": case "onPause": case "onStart": case "onStop": case "onDestroy":
            case "onLowMemory": case "onSaveInstanceState": case "onEnterAmbient": case "onExitAmbient":
                return null;
            case "getMapAsync":
                mMain.post(() -> {
                    try {
                        ((com.google.android.gms.maps.internal.zzar) a[0]).zzb(mDelegate);
                    } catch (android.os.RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            case "addMarker": return addMarker((MarkerOptions) a[0]);
            case "addPolyline": {
                PolylineOptions o = (PolylineOptions) a[0];
                return add(MapObject.POLYLINE, com.google.android.gms.internal.maps.zzad.class, "pl")
                        .set("points", o.getPoints()).set("color", o.getColor()).set("width", o.getWidth())
                        .set("visible", o.isVisible()).set("zIndex", o.getZIndex()).set("geodesic", o.isGeodesic())
                        .set("clickable", o.isClickable()).set("jointType", o.getJointType())
                        .set("pattern", o.getPattern()).set("startCap", o.getStartCap()).set("endCap", o.getEndCap())
                        .mDelegate;
            }
            case "addPolygon": {
                PolygonOptions o = (PolygonOptions) a[0];
                return add(MapObject.POLYGON, com.google.android.gms.internal.maps.zzaa.class, "pg")
                        .set("points", o.getPoints()).set("holes", o.getHoles()).set("fillColor", o.getFillColor())
                        .set("strokeColor", o.getStrokeColor()).set("strokeWidth", o.getStrokeWidth())
                        .set("strokeJointType", o.getStrokeJointType()).set("strokePattern", o.getStrokePattern())
                        .set("visible", o.isVisible()).set("zIndex", o.getZIndex()).set("geodesic", o.isGeodesic())
                        .set("clickable", o.isClickable()).mDelegate;
            }
            case "addCircle": {
                CircleOptions o = (CircleOptions) a[0];
                return add(MapObject.CIRCLE, com.google.android.gms.internal.maps.zzl.class, "ci")
                        .set("center", o.getCenter()).set("radius", o.getRadius()).set("fillColor", o.getFillColor())
                        .set("strokeColor", o.getStrokeColor()).set("strokeWidth", o.getStrokeWidth())
                        .set("strokePattern", o.getStrokePattern()).set("visible", o.isVisible())
                        .set("zIndex", o.getZIndex()).set("clickable", o.isClickable()).mDelegate;
            }
            case "addTileOverlay": {
                TileOverlayOptions o = (TileOverlayOptions) a[0];
                if (o.getTileProvider() == null) throw new IllegalArgumentException("TileOverlay requires a TileProvider");
                return add(MapObject.TILE_OVERLAY, com.google.android.gms.internal.maps.zzag.class, "to")
                        .set("tileProvider", o.getTileProvider()).set("visible", o.isVisible())
                        .set("zIndex", o.getZIndex()).set("transparency", o.getTransparency())
                        .set("fadeIn", o.getFadeIn()).mDelegate;
            }
            default:
                throw new UnsupportedOperationException("GoogleMap stand-in: " + name);
        }
    }

    private Object addMarker(MarkerOptions o) {
        if (o.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        IObjectWrapper icon = o.getIcon() == null ? null : o.getIcon().zza();
        PlayServices.check(icon, context());
        return add(MapObject.MARKER, com.google.android.gms.internal.maps.zzx.class, "m")
                .set("position", o.getPosition()).set("title", o.getTitle()).set("snippet", o.getSnippet())
                .set("icon", icon).set("alpha", o.getAlpha()).set("anchor", new Object[]{o.getAnchorU(), o.getAnchorV()})
                .set("draggable", o.isDraggable()).set("flat", o.isFlat()).set("rotation", o.getRotation())
                .set("visible", o.isVisible()).set("zIndex", o.getZIndex())
                .set("infoWindowAnchor", new Object[]{o.getInfoWindowAnchorU(), o.getInfoWindowAnchorV()})
                .mDelegate;
    }

    private Object uiSettings(Method method, Object[] a) {
        String name = method.getName();
        if (name.equals("setAllGesturesEnabled")) {
            for (String g : new String[]{"Rotate", "Scroll", "Tilt", "Zoom"}) mUi.put(g + "GesturesEnabled", a[0]);
            return null;
        }
        if (name.startsWith("set")) {
            mUi.put(name.substring(3), a[0]);
            return null;
        }
        Object value = mUi.get(name.substring(2));
        // zoom controls are off by default, everything else on
        return value != null ? value : !name.equals("isZoomControlsEnabled");
    }

    void remove(MapObject o) {
        if (o == mInfoWindowMarker) hideInfoWindow(o);
        mObjects.remove(o);
    }

    boolean isInfoWindowShown(MapObject marker) {
        return marker == mInfoWindowMarker;
    }

    void showInfoWindow(MapObject marker) {
        if (!mObjects.contains(marker) || !Boolean.TRUE.equals(marker.get("visible"))) return;
        com.google.android.gms.internal.maps.zzx m = (com.google.android.gms.internal.maps.zzx) marker.mDelegate;
        View view = null;
        Object adapter = mListeners.get("setInfoWindowAdapter");
        try {
            if (adapter != null) {
                com.google.android.gms.maps.internal.zzi a = (com.google.android.gms.maps.internal.zzi) adapter;
                // zzc getInfoWindow, zzb getInfoContents
                view = ObjectWrapper.unwrap(a.zzc(m));
                if (view == null) view = ObjectWrapper.unwrap(a.zzb(m));
            }
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (view == null) {
            String title = (String) marker.get("title");
            String snippet = (String) marker.get("snippet");
            boolean hasTitle = title != null && !title.isEmpty();
            boolean hasSnippet = snippet != null && !snippet.isEmpty();
            if (!hasTitle && !hasSnippet) return;
            TextView text = new TextView(context());
            text.setText(hasTitle && hasSnippet ? title + "\n" + snippet : hasTitle ? title : snippet);
            view = text;
        }
        if (mInfoWindowMarker != null && mInfoWindowMarker != marker) hideInfoWindow(mInfoWindowMarker);
        // the renderer draws the view into the window's image
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        mInfoWindowMarker = marker;
        mInfoWindowView = view;
    }

    void hideInfoWindow(MapObject marker) {
        if (marker != mInfoWindowMarker) return;
        mInfoWindowMarker = null;
        mInfoWindowView = null;
        Object l = mListeners.get("setOnInfoWindowCloseListener");
        try {
            if (l != null) ((com.google.android.gms.maps.internal.zzaf) l).zzb(
                    (com.google.android.gms.internal.maps.zzx) marker.mDelegate);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the camera ----

    private void moveTo(CameraPosition position) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        mCamera = new CameraPosition(new LatLng(lat, position.target.longitude),
                Math.max(mMinZoom, Math.min(mMaxZoom, position.zoom)), position.tilt, position.bearing);
        mCameraMoves.add(mCamera);
        final CameraPosition now = mCamera;
        // the renderer reports a move after drawing it
        mMain.post(() -> {
            Object started = mListeners.get("setOnCameraMoveStartedListener");
            try {
                // Every move reports a developer animation, including the ones a marker tap
                // starts. On the real map, a marker tap gives REASON_API_ANIMATION.
                if (started != null) ((com.google.android.gms.maps.internal.zzv) started).zzb(
                        GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                fire("setOnCameraMoveListener");
                Object change = mListeners.get("setOnCameraChangeListener");
                if (change != null) ((com.google.android.gms.maps.internal.zzn) change).zzb(now);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
            fire("setOnCameraIdleListener");
        });
    }

    /** Calls a listener that takes no argument (its single method zzb). */
    private void fire(String setter) {
        Object l = mListeners.get(setter);
        if (l == null) return;
        try {
            Method m = l.getClass().getMethod("zzb");
            m.setAccessible(true);
            m.invoke(l);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An animation ends on the next frame of the main looper; a new move cancels it. */
    private void startAnimation(PlayServices.CameraMove move, Object callback) {
        stopAnimation();
        final CameraPosition target = move.apply(this, mCamera);
        mAnimationCallback = callback;
        mAnimation = () -> {
            mAnimation = null;
            Object cb = mAnimationCallback;
            mAnimationCallback = null;
            moveTo(target);
            try {
                // zzc onFinish
                if (cb != null) ((com.google.android.gms.maps.internal.zzd) cb).zzc();
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        };
        mMain.post(mAnimation);
    }

    private void stopAnimation() {
        if (mAnimation == null) return;
        mMain.removeCallbacks(mAnimation);
        mAnimation = null;
        Object cb = mAnimationCallback;
        mAnimationCallback = null;
        try {
            // zzb onCancel
            if (cb != null) ((com.google.android.gms.maps.internal.zzd) cb).zzb();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Web Mercator: longitude and latitude to [0,1) world coordinates, x east, y south. */
    private static double[] world(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng latLng(double x, double y) {
        double lat = 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
        double lng = x * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        return new LatLng(lat, lng);
    }

    private double scale(float zoom) {
        return TILE_DP * density() * Math.pow(2, zoom);
    }

    private Point toScreen(CameraPosition camera, LatLng p) {
        double[] w = world(p);
        double[] t = world(camera.target);
        double dx = w[0] - t[0];
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double s = scale(camera.zoom);
        return new Point((int) Math.round(dx * s + width() / 2.0), (int) Math.round((w[1] - t[1]) * s + height() / 2.0));
    }

    private LatLng fromScreen(CameraPosition camera, int x, int y) {
        double[] t = world(camera.target);
        double s = scale(camera.zoom);
        return latLng(t[0] + (x - width() / 2.0) / s, t[1] + (y - height() / 2.0) / s);
    }

    private LatLng fromScreen(int x, int y) {
        return fromScreen(mCamera, x, y);
    }

    /**
     * The projection ignores tilt, bearing and padding, so it matches the real map only for a
     * flat, north-up camera without padding.
     */
    private IProjectionDelegate projection(final CameraPosition camera) {
        return PlayServices.proxy(IProjectionDelegate.class, (method, a) -> {
            switch (method.getName()) {
                case "toScreenLocation":
                    return ObjectWrapper.wrap(toScreen(camera, (LatLng) a[0]));
                case "fromScreenLocation":
                    Point p = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return fromScreen(camera, p.x, p.y);
                case "getVisibleRegion":
                    int w = width(), h = height();
                    LatLng nearLeft = fromScreen(camera, 0, h), nearRight = fromScreen(camera, w, h);
                    LatLng farLeft = fromScreen(camera, 0, 0), farRight = fromScreen(camera, w, 0);
                    return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                            new LatLngBounds(nearLeft, farRight));
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** The camera that shows the bounds in a view of w x h pixels with the padding on each side. */
    CameraPosition fit(LatLngBounds bounds, int w, int h, int padding, boolean mapSize) {
        if (mapSize && (w == 0 || h == 0)) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.  Either wait until layout has "
                    + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                    + "the map's dimensions.");
        }
        int availW = w - 2 * padding, availH = h - 2 * padding;
        if (availW <= 0 || availH <= 0) throw new IllegalStateException("View size is too small after padding is applied.");
        double[] sw = world(bounds.southwest), ne = world(bounds.northeast);
        double dx = ne[0] - sw[0];
        if (dx < 0) dx += 1;
        double dy = sw[1] - ne[1];
        double zx = dx == 0 ? MAX_ZOOM : Math.log(availW / (TILE_DP * density() * dx)) / Math.log(2);
        double zy = dy == 0 ? MAX_ZOOM : Math.log(availH / (TILE_DP * density() * dy)) / Math.log(2);
        LatLng center = latLng(sw[0] + dx / 2, (sw[1] + ne[1]) / 2);
        return new CameraPosition(center, (float) Math.min(zx, zy), 0, 0);
    }

    CameraPosition zoomed(CameraPosition from, float zoom) {
        return new CameraPosition(from.target, zoom, from.tilt, from.bearing);
    }

    CameraPosition scrolled(CameraPosition from, float x, float y) {
        return new CameraPosition(fromScreen(from, Math.round(width() / 2f + x), Math.round(height() / 2f + y)),
                from.zoom, from.tilt, from.bearing);
    }

    CameraPosition zoomedAround(CameraPosition from, float amount, int x, int y) {
        double[] f = world(fromScreen(from, x, y));
        double[] t = world(from.target);
        double k = Math.pow(2, -amount);
        return new CameraPosition(latLng(f[0] + (t[0] - f[0]) * k, f[1] + (t[1] - f[1]) * k),
                from.zoom + amount, from.tilt, from.bearing);
    }
}
