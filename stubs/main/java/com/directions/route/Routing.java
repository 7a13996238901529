// Stand-in for com.directions.route.Routing of the directions library (not served by any registry):
// a directions request for one travel mode, sent to the directions web service at sDirectionsUrl.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class Routing extends AbstractRouting {
    /**
     * Address of the directions web service (Google Directions JSON). Defaults to the system
     * property {@code directions.url}, else Google's service; tests point it at a loopback server.
     */
    public static String sDirectionsUrl = System.getProperty("directions.url",
            "https://maps.googleapis.com/maps/api/directions/json");

    private final TravelMode mTravelMode;

    public Routing(TravelMode travelMode) {
        mTravelMode = travelMode;
    }

    @Override
    protected String constructURL(LatLng... points) {
        StringBuilder url = new StringBuilder(sDirectionsUrl);
        url.append(sDirectionsUrl.indexOf('?') >= 0 ? '&' : '?');
        url.append("origin=").append(format(points[0]));
        url.append("&destination=").append(format(points[points.length - 1]));
        if (points.length > 2) {
            url.append("&waypoints=");
            for (int i = 1; i < points.length - 1; i++) {
                if (i > 1) {
                    url.append("%7C");
                }
                url.append(format(points[i]));
            }
        }
        url.append("&mode=").append(mTravelMode.getValue());
        return url.toString();
    }

    private static String format(LatLng point) {
        return String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude);
    }
}
