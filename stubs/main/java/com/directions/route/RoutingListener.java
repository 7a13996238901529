// Stand-in for com.directions.route.RoutingListener of the directions library (not served by any
// registry): the callbacks a Routing request delivers, all on the main thread.
package com.directions.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener {
    void onRoutingFailure();

    void onRoutingStart();

    /**
     * @param polyOptions the route's points, ready to add to a map
     * @param route       the route with its points, distance and duration
     */
    void onRoutingSuccess(PolylineOptions polyOptions, Route route);
}
