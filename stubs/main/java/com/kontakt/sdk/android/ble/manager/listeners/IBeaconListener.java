// Stand-in for com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener of the Kontakt beacon
// SDK (not served by any registry): ranging callbacks of ProximityManager, on the main thread.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public interface IBeaconListener {
    /** A beacon not in range before was seen. */
    void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);

    /** Periodic report of the beacons seen since the previous report. */
    void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region);
}
