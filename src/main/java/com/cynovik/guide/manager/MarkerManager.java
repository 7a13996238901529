/*
 * Keeps one shared handle to the SDK marker list and turns those markers into map data: presence
 * checks for the two category groups, lookup by index, pin images and a Google Map overlay of
 * pins. initManager must run first, since until then every query finds no source and reports
 * false, null or an empty overlay. getMarkerOverlay wraps each kept marker in a MapMarkerPin that
 * shares one popup view, and onInfoWindowClicked maps a tapped info window back to its marker to
 * open its page. Pin bitmaps decoded from files are cached by path for the life of the process.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager {
    /**
     * Maps a marker's type string to its bundled pin drawable; getMarkerLogo uses this as the
     * fallback image.
     */
    private static final Map<String, Integer> sTypeImages = new HashMap<>(5);

    static {
        sTypeImages.put("info", R.drawable.pin_info);
        sTypeImages.put("commercial", R.drawable.pin_commercial);
        sTypeImages.put("event", R.drawable.pin_event);
    }

    /**
     * Decoded pin bitmaps keyed by file path, shared by all callers and never cleared.
     */
    private static final Map<String, Bitmap> sTypeImageBitmaps = new HashMap<>(10);

    /**
     * Created eagerly when the class loads, but it holds no marker source until initManager is
     * called.
     */
    private static MarkerManager sInstance = new MarkerManager();
    public static MarkerManager getInstance(){
        return sInstance;
    }

    private MarkerManager() {
    }

    /**
     * Stays null until initManager runs; each method below checks for that and falls back to an
     * empty result.
     */
    private LfyMaster.LfyMarkerManager mMarkerManager;

    /**
     * Repeat calls are harmless because the source is fetched only while the field is still null.
     */
    public void initManager() {
        if (mMarkerManager == null) {
            mMarkerManager = LfyMaster.getInstance().getMarkerManager();
        }
    }

    /**
     * @return true if there any POIs otherwise false
     */
    public boolean hasPOIs() {
        if (mMarkerManager != null && mMarkerManager.getMapMarkers() != null) {
            for (MapMarker mapMarker : mMarkerManager.getMapMarkers()) {
                // Returns on the first match, so the scan stops as soon as one POI is found.
                if (mapMarker.getCategory().isPOI()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if there any Services otherwise false
     */
    public boolean hasServices() {
        if (mMarkerManager != null && mMarkerManager.getMapMarkers() != null) {
            for (MapMarker mapMarker : mMarkerManager.getMapMarkers()) {
                // Markers with no category are skipped here rather than counted as services.
                if (mapMarker.getCategory() != null && !mapMarker.getCategory().isPOI()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDownloading() {
        return mMarkerManager != null && mMarkerManager.isDownloading();
    }

    public MapMarker getMarkerAtIndex(int index){
        List<MapMarker> mapMarkers = mMarkerManager != null ? mMarkerManager.getMapMarkers() : null;
        // Out-of-range indexes yield null instead of throwing, e.g. with 3 markers index 3 or -1
        // returns null.
        if (mapMarkers != null && index>=0 && index<mapMarkers.size()){
            return mapMarkers.get(index);
        }
        return null;
    }

    /**
     * Prefers the marker's own pin file and otherwise uses the drawable chosen by type; for a
     * given path the first result is returned on every later call.
     */
    public static Bitmap getMarkerLogo(final MapMarker mapMarker, final Context context) {

        String path = mapMarker.getMarkerPinPath();
        // A type that is not one of the keys in sTypeImages falls back to the info pin.
        Integer typeResId = sTypeImages.get(mapMarker.getType());
        int defaultResId = typeResId != null ? typeResId : R.drawable.pin_info;
        if (path != null) {
            if (sTypeImageBitmaps.containsKey(path)) {
                return sTypeImageBitmaps.get(path);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Treats the file as 320 dpi so it is scaled to the screen, e.g. on a 480 dpi display
            // each side grows by 1.5.
            opts.inDensity = 320;
            opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                // An unreadable file falls back to the type drawable, and that fallback is what
                // gets cached for the path.
                bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
            }

            // Once cached, the file is not decoded again for this path, even if its contents later
            // change.
            sTypeImageBitmaps.put(path, bitmap);
            return bitmap;
        } else {
            // Without a path nothing is cached, so the drawable is decoded again on every call.
            return BitmapFactory.decodeResource(context.getResources(), defaultResId);
        }
    }

    /**
     * One view is built per overlay and handed to every pin, so all pins share it.
     */
    private static View createCommPopup(Context context) {
        View view = View.inflate(context, R.layout.map_marker_popup, null);
        TextView title = view.findViewById(R.id.comm_title);
        // Caps both text lines at three quarters of the screen width, e.g. 810 px on a 1080 px
        // wide screen.
        title.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        TextView subtitle = view.findViewById(R.id.comm_subtitle);
        subtitle.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        return view;
    }

    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap googleMap) {
        return getMarkerOverlay(context, googleMap, null);
    }

    /**
     * A null filter shows every positioned marker; otherwise only markers whose category unique
     * name is in the filter list are added.
     */
    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap googleMap, String filter) {
        List<MapMarker> mapMarkers = mMarkerManager != null ? mMarkerManager.getMapMarkers() : null;
        MapMarkerOverlay markerOverlay = new MapMarkerOverlay(context, googleMap);

        if (mapMarkers != null) {
            View popup = createCommPopup(context);
            Set<String> filterSet = new HashSet<>();
            if (filter != null) {
                Set<Object> markerCategories = new HashSet<>();
                for (MapMarker mapMarker : mapMarkers) {
                    if (mapMarker.getCategory().getDisplayType().showOnMap()) {
                        markerCategories.add(mapMarker.getCategory());
                    }
                }
                // Splits on commas without trimming, so "a,b" gives {"a","b"} while "a, b" gives
                // {"a"," b"}.
                filterSet.addAll(Arrays.asList(filter.split(",")));
            }

            for (MapMarker mapMarker : mapMarkers) {
               // Besides the category check, a marker is dropped only if both coordinates are
               // within 0.000001 of zero, e.g. (0.0, 0.0) is skipped but (0.0, 12.3) is kept.
               if ((filterSet.isEmpty() || filterSet.contains(mapMarker.getCategory().getUniqueName()))
                        && (Math.abs(mapMarker.getPosition().latitude) > 0.000001 || Math.abs(mapMarker.getPosition().longitude) > 0.000001)) {
                    markerOverlay.addOverlay(new MapMarkerPin(mapMarker, popup));
                }
            }
        }
        return markerOverlay;
    }

    /**
     * Returns true whenever the tapped marker belongs to the overlay, even if no page is opened,
     * and false for markers it does not know.
     */
    public static boolean onInfoWindowClicked(Context context,
                                              PopupOverlay<MapMarkerPin> overlay,
                                              Marker marker) {
        final MapMarkerPin pin = overlay.getPin(marker);
        if (pin != null) {
            MapMarker mapMarker = pin.getMapMarker();
            // Only markers that have an index page open MarkerPage; the whole marker travels as an
            // intent extra.
            if (mapMarker.getIndexPage() != null) {
                context.startActivity(new Intent(context, MarkerPage.class)
                        .putExtra("com.cynovik.guide.extra.marker", mapMarker));
            }
            return true;
        }

        return false;
    }
}
