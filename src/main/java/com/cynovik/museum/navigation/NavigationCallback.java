package com.cynovik.museum.navigation;

import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;

import java.util.List;

/**
 * Guides the user along a way-finding route, fed with the user's location and heading.
 */
public interface NavigationCallback {
    /**
     * Starts guiding along the route, first node first.
     *
     * @return the nodes still ahead, emitted each time the user reaches one
     */
    Observable<List<WayNode>> startNav(WayNode[] routes);

    void stopNav();

    /**
     * @param location the user's position in floor metres
     */
    void onNewLocation(Point location);

    /**
     * @param orientation the user's heading in degrees
     */
    void onNewOrientation(float orientation);
}
