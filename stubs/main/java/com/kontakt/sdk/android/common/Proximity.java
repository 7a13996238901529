// Stand-in for the proximity enum of the Kontakt beacon SDK (not served by any registry): how near
// a ranged beacon is, from its estimated distance.
package com.kontakt.sdk.android.common;

public enum Proximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN;

    private static final double IMMEDIATE_LIMIT = 1.0;
    private static final double NEAR_LIMIT = 3.0;

    /** IMMEDIATE below 1 m, NEAR below 3 m, FAR beyond; UNKNOWN for a distance that is not valid. */
    public static Proximity fromDistance(double distance) {
        if (Double.isNaN(distance) || Double.isInfinite(distance) || distance < 0) {
            return UNKNOWN;
        }
        if (distance < IMMEDIATE_LIMIT) {
            return IMMEDIATE;
        }
        return distance < NEAR_LIMIT ? NEAR : FAR;
    }
}
