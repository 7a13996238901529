// Stand-in for com.directions.route.Route of the directions library (not served by any registry):
// one route read from a directions web service answer.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Route {
    private final List<LatLng> mPoints;
    private final int mDistanceValue;
    private final int mDurationValue;

    Route(List<LatLng> points, int distanceValue, int durationValue) {
        mPoints = Collections.unmodifiableList(points);
        mDistanceValue = distanceValue;
        mDurationValue = durationValue;
    }

    /** The decoded overview polyline. */
    public List<LatLng> getPoints() {
        return mPoints;
    }

    /** Total length over all legs, in metres. */
    public int getDistanceValue() {
        return mDistanceValue;
    }

    /** Total travel time over all legs, in seconds. */
    public int getDurationValue() {
        return mDurationValue;
    }
}
