/*
 * Puts one game treasure on the map in its default state, at the treasure's location with the
 * icon's bottom centre anchored on that point. The icon is the treasure's own default pin image
 * when that file exists, otherwise a bundled drawable. The title falls back to a fixed text when
 * the treasure has none. Equality and hash code follow the wrapped treasure, so two pins for equal
 * treasures count as the same pin, for example when PopupOverlay.removeOverlay removes one from
 * its list.
 */
package com.cynovik.guide.map.game;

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

public class IsolatedTreasurePin extends PopupOverlay.PinWithPopup {
    private Treasure mTreasure;
    private static BitmapDescriptor getPinIcon(Treasure treasure){
        BitmapDescriptor bitmapDescriptor;
        File icon = treasure.getPinImage(Treasure.PinState.DEFAULT);
        if (icon.exists()){
            bitmapDescriptor = BitmapDescriptorFactory.fromPath(icon.getAbsolutePath());
        }else {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.pin_find_treasure);
        }
        return bitmapDescriptor;
    }

    public IsolatedTreasurePin(Treasure treasure) {
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle())?"Treasure Location":treasure.getTitle())
                .icon(getPinIcon(treasure))
                .position(Utils.toLatLng(treasure.getLocation()))
                .anchor(0.5f, 1.0f));
        mTreasure = treasure;
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public boolean equals(Object o) {
        IsolatedTreasurePin other;
        if (o instanceof IsolatedTreasurePin)
            other = (IsolatedTreasurePin)o;
        else
            return false;

        return mTreasure.equals(other.getTreasure());
    }

    @Override
    public int hashCode() {
        return mTreasure.hashCode();
    }

    @Override
    public View getPopupView(Context c, GoogleMap map) {
        return null;
    }
}
