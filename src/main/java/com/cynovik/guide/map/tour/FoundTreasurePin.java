/*
 * Puts a found treasure on the map, at the treasure's location with the icon's bottom centre
 * anchored on that point. The icon is the treasure's FOUND pin image when that file exists,
 * otherwise a bundled found-treasure drawable. Unlike IsolatedTreasurePin it keeps Object's
 * equals, so PopupOverlay.removeOverlay removes only this same instance.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Treasure;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FoundTreasurePin extends PopupOverlay.PinWithPopup {
    private Treasure mTreasure;
    private static BitmapDescriptor getIcon(Treasure treasure){
        BitmapDescriptor bitmapDescriptor;
        File icon = treasure.getPinImage(Treasure.PinState.FOUND);
        if (icon.exists()){
            bitmapDescriptor = BitmapDescriptorFactory.fromPath(icon.getAbsolutePath());
        }else {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_found_treasure);
        }
        return bitmapDescriptor;
    }

    public FoundTreasurePin(Treasure treasure) {
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle())?"Treasure Location":treasure.getTitle())
                .icon(getIcon(treasure))
                .position(Utils.toLatLng(treasure.getLocation()))
                .anchor(0.5f, 1.0f));
        mTreasure = treasure;
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public View getPopupView(Context c, GoogleMap map) {
        return null;
    }
}
