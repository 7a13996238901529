/*
 * Builds a read-only beacon description from a plist dictionary and turns its textual proximity
 * into one of three fixed distance buckets. All fields are set once in the constructor. The
 * position is always (0, 0), and marking the beacon as used has no effect.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class WaypointBeacon implements Serializable, BeaconCollection.Beacon {
    private static final long serialVersionUID = -1928442971431669223L;

    private final String uuid;
    private final int major;
    private final int minor;
    private final float distance;
    private final BeaconCollection.Proximity proximity;

    /**
     * A missing uuid gives null, and a missing major or minor gives 0.
     */
    public WaypointBeacon(PListDict dict) {
        this.uuid = PListUtils.getStringOrNull(dict, "uuid");
        this.major = PListUtils.getIntWithDefault(dict, "major", 0);
        this.minor = PListUtils.getIntWithDefault(dict, "minor", 0);
        String proximityString = PListUtils.getStringOrNull(dict, "proximity");

        // StringUtils.equals is null-safe, so a missing proximity key falls through to FAR without
        // throwing.
        if (StringUtils.equals(proximityString, "IMMEDIATE")) {
            this.distance = 0.95f;
            this.proximity = BeaconCollection.Proximity.IMMEDIATE;
        } else if (StringUtils.equals(proximityString, "NEAR")) {

            this.distance = 6.0F;
            this.proximity = BeaconCollection.Proximity.NEAR;
        } else {
            // Any other value also ends here, including lowercase "near" or "immediate", because
            // the matches above are case-sensitive.
            this.distance = Float.MAX_VALUE;
            this.proximity = BeaconCollection.Proximity.FAR;
        }
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public double getMaxDistance() {
        // The float is widened to double, so Float.MAX_VALUE stays a very large finite number
        // rather than becoming infinity.
        return distance;
    }

    @Override
    public BeaconCollection.Proximity getProximity() {
        return proximity;
    }

    @Override
    public double getPositionX() {
        return 0;
    }

    @Override
    public double getPositionY() {
        return 0;
    }

    @Override
    public void setUsed(boolean used) {

    }
}
