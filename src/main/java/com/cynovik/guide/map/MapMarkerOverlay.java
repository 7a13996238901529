package com.cynovik.guide.map;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.MapMarker;

/**
 * The pins of the CMS map markers, as built by MarkerManager.getMarkerOverlay.
 */
public class MapMarkerOverlay extends PopupOverlay<MapMarkerPin> {
    // Map markers are only shown from this zoom level on (see GuideMapFrag.onCameraChange).
    private static final float MIN_MARKER_ZOOM = 12.0f;

    public MapMarkerOverlay(Context context, GoogleMap map) {
        super(context, map);
    }

    /**
     * Moves the camera to the pin of the given marker, at least to the zoom where markers show,
     * and opens its info window. The marker may be a copy (it travels through intents), so pins
     * are matched by id.
     *
     * @return the map marker of that pin, or null when no pin of this overlay shows it
     */
    public Marker animateToMarker(MapMarker mapMarker) {
        if (mapMarker == null) {
            return null;
        }
        for (MapMarkerPin pin : mPins) {
            if (pin.getMapMarker().getId() == mapMarker.getId() && pin.getMarker() != null) {
                Marker marker = pin.getMarker();
                float zoom = Math.max(mParentMap.getCameraPosition().zoom, MIN_MARKER_ZOOM);
                mParentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
                marker.setVisible(true);
                marker.showInfoWindow();
                return marker;
            }
        }
        return null;
    }
}
