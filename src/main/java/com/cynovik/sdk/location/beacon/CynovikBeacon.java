package com.cynovik.sdk.location.beacon;

import com.cynovik.sdk.core.model.BeaconCollection;

/**
 * One ranged beacon reading as a location SDK reports it, matched to guide beacons by major and
 * minor.
 */
public interface CynovikBeacon {
    String getUuid();

    int getMajor();

    int getMinor();

    int getRssi();

    double getAverageRssi();

    int getTxPower();

    /**
     * @return the estimated distance in metres
     */
    double getDistance();

    BeaconCollection.Proximity getProximity();
}
