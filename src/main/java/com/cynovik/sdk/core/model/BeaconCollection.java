package com.cynovik.sdk.core.model;

import java.util.List;

/**
 * A surface (an indoor floor) holding placed beacons, in the surface's own units.
 */
public interface BeaconCollection {

    List<? extends Beacon> getBeacons();

    boolean showUserLocation();

    double getWidth();

    double getHeight();

    /**
     * Ordered from nearest to farthest; code compares ordinals.
     */
    enum Proximity {
        IMMEDIATE,
        NEAR,
        FAR,
        UNKNOWN
    }

    interface Beacon {
        int getMajor();

        int getMinor();

        /**
         * @return the distance within which the beacon counts as in range
         */
        double getMaxDistance();

        /**
         * @return the proximity within which the beacon counts as in range
         */
        Proximity getProximity();

        double getPositionX();

        double getPositionY();

        /**
         * Marks whether the last position fix used this beacon.
         */
        void setUsed(boolean used);
    }
}
