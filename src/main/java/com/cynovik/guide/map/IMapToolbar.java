/*
 * Contract for a map control bar. It exposes its view and takes a guide. It forwards marker, map
 * and camera events to listeners that callers register. It drives the locate-me and directions
 * buttons, and it has a destroy step.
 */
package com.cynovik.guide.map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.Guide;

public interface IMapToolbar {
    View getView();
    void destroy();
    void setGuide(Guide guide);
    void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);
    void setOnMapClickListener(GoogleMap.OnMapClickListener listener);
    void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);
    void setOnLocateMeClickListener(OnLocateMeClickListener listener);
    void setShowLocateMeButton(boolean showLocateMeButton);
    void setTracking(boolean isTracking);
    void showDirectionsButton(Marker marker, boolean show);

    /**
     * Callback run when the toolbar's locate-me button is tapped; any camera movement is left to
     * the implementer.
     */
    public interface OnLocateMeClickListener {
        void onLocateMeClick();
    }
}
