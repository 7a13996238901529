package com.cynovik.guide.map.tour;

import android.content.Context;

/**
 * A Maps tile provider for a tour's offline map, which also tells the zoom range it covers.
 */
public interface TileProvider extends com.google.android.gms.maps.model.TileProvider {
    int getMinimumZoom();

    int getMaximumZoom();

    /**
     * The zoom at which the map first shows the tour map.
     */
    float getDefaultZoom(Context context);

    /**
     * False when the guide has no offline map to serve.
     */
    boolean isAvailable();
}
