// Stand-in for com.kontakt.sdk.android.common.profile.IBeaconRegion of the Kontakt beacon SDK (not
// served by any registry): the region a ranged iBeacon was found in. The project configures no
// regions, so every beacon is reported in the one region that matches all iBeacons.
package com.kontakt.sdk.android.common.profile;

public final class IBeaconRegion {
    /** Matches every iBeacon, whatever its proximity UUID, major and minor. */
    public static final IBeaconRegion EVERYWHERE = new IBeaconRegion();

    private IBeaconRegion() {
    }
}
