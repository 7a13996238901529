/*
 * Wraps a Kontakt iBeacon device so the rest of the SDK can handle it as a CynovikBeacon,
 * converting the device's proximity enum into the SDK's own and reading every value from the
 * wrapped device on each call.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

/**
 * Adapts a Kontakt iBeacon device to CynovikBeacon by delegating each getter.
 */
public class KontaktBeacon implements CynovikBeacon {
    private IBeaconDevice mBeacon;

    public KontaktBeacon(IBeaconDevice beacon) {
        mBeacon = beacon;
    }

    @Override
    public String getUuid() {
        return mBeacon.getUniqueId();
    }

    @Override
    public int getMajor() {
        return mBeacon.getMajor();
    }

    @Override
    public int getMinor() {
        return mBeacon.getMinor();
    }

    @Override
    public int getRssi() {
        return mBeacon.getRssi();
    }

    @Override
    public double getAverageRssi() {
        // Returns the latest single RSSI widened to double, so the "average" always equals the
        // current reading.
        return mBeacon.getRssi();
    }

    @Override
    public int getTxPower() {
        return mBeacon.getTxPower();
    }

    @Override
    public double getDistance() {
        return mBeacon.getDistance();
    }

    @Override
    public BeaconCollection.Proximity getProximity() {
        // Maps the four Kontakt values one to one; any other value falls back to UNKNOWN.
        switch (mBeacon.getProximity()) {
            case IMMEDIATE:
                return BeaconCollection.Proximity.IMMEDIATE;

            case NEAR:
                return BeaconCollection.Proximity.NEAR;

            case FAR:
                return BeaconCollection.Proximity.FAR;

            case UNKNOWN:
                return BeaconCollection.Proximity.UNKNOWN;

            default:         return BeaconCollection.Proximity.UNKNOWN;
        }
    }
}
