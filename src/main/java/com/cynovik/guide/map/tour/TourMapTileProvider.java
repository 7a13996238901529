/*
 * Serves tour map image tiles from local files, limited to the zoom levels and tile rectangles
 * covered by the guide's two corner coordinates. The constructor derives the zoom range once and
 * stores, for each zoom, the inclusive tile-index rectangle spanning the corners. getTile checks
 * that table through hasTile before building a file path from the map prefix, zoom and tile
 * indices. getDefaultZoom separately searches for a fractional zoom at which the corners fit the
 * device screen. All state is fixed at construction, so the query methods only read it.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Guide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class TourMapTileProvider implements TileProvider {

    private final static String TAG = "TileProvider";

    private static final int TILE_SIZE = 256;

    private final String mMapUrlPrefix;

    private final Guide mGuide;

    private int mMinResolution;

    private int mMaxResolution;

    /**
     * Indexed by zoom level; only the entries from mMinResolution to mMaxResolution are filled,
     * and 24 slots hold the highest possible level of 21.
     */
    private Rect[] mRange = new Rect[24];

    public TourMapTileProvider(Guide guide) {
        mGuide = guide;

        mMapUrlPrefix = guide.getTourMapUrl();

        ///////////////////////////////////////////////////////////
        /* Calculate: mMinResolution, mMaxResolution and mRange. */
        ///////////////////////////////////////////////////////////
        LatLng latLngTopLeft = Utils.toLatLng(guide.getTourMapTopLeftPosition());
        LatLng latLngBottomRight = Utils.toLatLng(guide.getTourMapBottomRightPosition());

        int mapWidth = guide.getTourMapWidth();
        int mapHeight = guide.getTourMapHeight();
        // The loop starts at 20 and stops at the first zoom where the corners' pixel span fits
        // inside the map image size; the increment then moves one level higher. If nothing fits,
        // the loop ends at 0, so the maximum is always between 1 and 21.
        int zoom = 21;
        while (--zoom > 0) {
            int w = Utils.getPointX(latLngBottomRight, zoom) - Utils.getPointX(latLngTopLeft, zoom);
            int h = Utils.getPointY(latLngBottomRight, zoom) - Utils.getPointY(latLngTopLeft, zoom);
            if (w <= mapWidth && h <= mapHeight) {
                break;
            }
        }
        zoom++;
        mMaxResolution = zoom;

        // Lower zooms shrink the tile indices, and the first zoom where both corners share one
        // tile becomes the minimum.
        while (zoom >= 0) { // go from mMaxResolution to lowest resolution, until left == right && top == bottom
            Rect r = new Rect();
            r.left = Utils.getTileX(latLngTopLeft, zoom);
            r.right = Utils.getTileX(latLngBottomRight, zoom);
            r.top = Utils.getTileY(latLngTopLeft, zoom);
            r.bottom = Utils.getTileY(latLngBottomRight, zoom);
            mRange[zoom] = r;
            if (r.left == r.right && r.top == r.bottom) {
                break; // at lowest resolution, where left == right && top == bottom
            }
            zoom--;
        }
        mMinResolution = zoom;
    }

    private boolean hasTile(int x, int y, int zoom) {
        if (zoom < mMinResolution || zoom > mMaxResolution) {
            return false;
        }
        // Bounds are inclusive: with left 10 and right 13, x values 10 through 13 are accepted.
        return (x >= mRange[zoom].left
                && x <= mRange[zoom].right
                && y >= mRange[zoom].top
                && y <= mRange[zoom].bottom);
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        if (!hasTile(x, y, z)) {
            return com.google.android.gms.maps.model.TileProvider.NO_TILE; // Marker for obtaining a tile that is not available.
        }

        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is.
        Locale locale = Locale.US;
        String url = String.format(locale, "%s-%d-%d-%d.jpg", mMapUrlPrefix, z, x, y);

        // A PNG at the same path is preferred over the JPG whenever it exists on disk.
        File compiledPng = new File(String.format(locale, "%s-%d-%d-%d.png", mMapUrlPrefix, z, x, y));
        if (compiledPng.exists()) {
            url = String.format(locale, "%s-%d-%d-%d.png", mMapUrlPrefix, z, x, y);
        }

        int retries = 2;

        // Two read attempts are made. An OutOfMemoryError is logged and dump is called before the
        // retry, while an IOException is only printed. Null is returned after both fail, unlike
        // NO_TILE, which marks a tile outside the range.
        while (retries-- > 0) {
            try (FileInputStream input = new FileInputStream(new File(url))) {
                byte[] fileContent = IOUtils.toByteArray(input);
                if (fileContent != null) {
                    return new Tile(TILE_SIZE, TILE_SIZE, fileContent);
                }
            } catch (OutOfMemoryError exp) {
                Log.e(TAG, exp.toString());
                TourGuideActivity.dump();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int getMinimumZoom() {
        return mMinResolution;
    }

    @Override
    public int getMaximumZoom() {
        return mMaxResolution;
    }


    @Override
    public float getDefaultZoom(Context context) {
        LatLng topLeft = Utils.toLatLng(mGuide.getTourMapTopLeftPosition());
        LatLng bottomRight = Utils.toLatLng(mGuide.getTourMapBottomRightPosition());
        /// get zoom level which allows the bounds of the map fits map view size
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int W = metrics.widthPixels;
        int H = metrics.heightPixels;

        // binary search
        float minZoom = mMinResolution;
        float maxZoom = mMaxResolution;

        // Binary search for the largest fractional zoom at which the corners' pixel span fits the
        // screen: overflow lowers the upper bound, a fit raises the lower bound. For example, with
        // 14 and 18 the first probe is 16.
        while ((maxZoom - minZoom) > 0.0001) {
            float zoom = (maxZoom + minZoom) / 2;
            double x1 = Utils.getPointX(topLeft, zoom);
            double x2 = Utils.getPointX(bottomRight, zoom);
            double y1 = Utils.getPointY(topLeft, zoom);
            double y2 = Utils.getPointY(bottomRight, zoom);

            double realW = x2 - x1;
            double realH = y2 - y1;

            if (realW > W || realH > H) {
                // zoom has to be decreased to be shown
                maxZoom = zoom;
            } else {
                minZoom = zoom;
            }
        }

        // The result is one level below the converged upper bound.
        return maxZoom - 1;
    }

    @Override
    public boolean isAvailable() {
        // The tiles are always reported as available, even though getTile can still return null.
        return true;
    }
}
