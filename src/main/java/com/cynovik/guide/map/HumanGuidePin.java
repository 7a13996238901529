/*
 * Turns a human guide's position into a map pin that shows the human-guide icon, with the guide's
 * name as title and the subtitle as snippet. It keeps the position so callers can read it back
 * from the pin.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.model.HumanGuidePosition;

import org.apache.commons.lang3.StringUtils;

public class HumanGuidePin extends PopupOverlay.PinWithPopup {
    private static final String TAG = "HumanGuidePin";
    private final HumanGuidePosition mPosition;

    public HumanGuidePin(final HumanGuidePosition position) {
        // A null or whitespace-only subtitle becomes an empty snippet, so this constructor never
        // passes a null snippet to the marker.
        super(new MarkerOptions()
                .position(new LatLng(position.getLatitude(), position.getLongitude()))
                .title(position.getName())
                .snippet(StringUtils.isBlank(position.getSubtitle()) ? "" : position.getSubtitle())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_human_guide)));
        mPosition = position;
    }

    public HumanGuidePosition getPosition() {
        return mPosition;
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        // No popup view is built for this pin; null is returned whatever the context or map.
        return null;
    }
}
