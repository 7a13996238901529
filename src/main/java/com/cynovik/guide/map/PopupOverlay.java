/*
 * Keeps a list of map pins of one kind and mirrors it onto a GoogleMap. Each pin carries its
 * MarkerOptions, and addOverlay turns those into a live Marker that it stores back on the pin. The
 * removal methods take the marker off the map before dropping the pin from the list. Lookups by
 * Marker, used for info windows and taps, scan the list in order and compare markers with equals.
 * A pin's marker is null until addOverlay has run, so marker-based calls rely on pins having been
 * added through this class.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class PopupOverlay<T extends PopupOverlay.PinWithPopup> {
	protected final ArrayList<T> mPins = new ArrayList<T>();
	protected GoogleMap mParentMap = null;
	protected Context mContext;

    /**
     * Base for pins: subclasses build the MarkerOptions in their constructor, before the pin is on
     * any map, and the overlay fills in the Marker later.
     */
    public static abstract class PinWithPopup {
        private MarkerOptions mMarkerOptions;
        private Marker mMarker;

        public PinWithPopup(MarkerOptions markerOptions) {
            mMarkerOptions = markerOptions;
        }

        public MarkerOptions getMarkerOptions() {
            return mMarkerOptions;
        }

        public Marker getMarker() {
            return mMarker;
        }

        public void setMarker(Marker marker) {
            mMarker = marker;
        }

        /**
         * Updates the options as well as the live marker, so the icon holds whether the pin is
         * already on the map or is added afterwards.
         */
        public void setIcon(BitmapDescriptor descriptor){
            mMarkerOptions.icon(descriptor);
            if (null != mMarker)
                mMarker.setIcon(descriptor);
        }

        public abstract View getPopupView(Context c, GoogleMap map);
    }


    public PopupOverlay(Context context, GoogleMap map) {
        this.mContext = context;
        this.mParentMap = map;
    }

    public void setVisible(boolean visible) {
        for (T pin : mPins) {
            pin.getMarker().setVisible(visible);
        }
    }

    public void addOverlay(T overlay) {
        // The marker is created from the options as they are now; later changes to those options
        // do not reach the marker by themselves, while setIcon updates both.
        overlay.setMarker(mParentMap.addMarker(overlay.getMarkerOptions()));
        mPins.add(overlay);
    }

    public void removeOverlay(T overlay) {
        if (overlay.getMarker() != null)
            overlay.getMarker().remove();
        synchronized (mPins) {
            mPins.remove(overlay);
        }
    }

    public T getOverlay(int i) {
        // An index outside 0 to size-1 gives null instead of an exception.
        return (i >= 0 && i < mPins.size()) ? mPins.get(i) : null;
    }

    public void clearOverlays() {
        synchronized (mPins) {
            for (T item : mPins) {
                if (item.getMarker() != null)
                    item.getMarker().remove();
            }
            mPins.clear();
        }
    }
	
	public int size() {
		return mPins.size();
	}

	public View getInfoWindow(Marker marker) {
		for (T item: mPins) {
			if (item != null && item.getMarker().equals(marker)) {
				return item.getPopupView(mContext, mParentMap);
			}
		}
		return null;
	}

    /**
     * Hides the info window of the first pin found with one shown, then stops.
     */
    public void removePopup(){
        for (T item: mPins) {
            if (item != null && item.getMarker() != null && item.getMarker().isInfoWindowShown()) {
                item.getMarker().hideInfoWindow();
                break;
            }
        }
    }

    public T getPin(Marker marker){
        for (T item: mPins){
            if (item!= null && item.getMarker().equals(marker))
                return item;
        }
        return null;
    }

    public LatLngBounds getLatLngBounds() {
        // The bounds come from the options' positions; with no pins they collapse to the single
        // point (0, 0), since the builder needs at least one point.
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        if (mPins.size() > 0) {
            for (T mPin : mPins) {
                boundsBuilder.include(mPin.getMarkerOptions().getPosition());
            }
        }
        else {
            boundsBuilder.include(new LatLng(0, 0));
        }
        return boundsBuilder.build();
    }
}
