/*
 * Feeds iBeacon sightings from the Kontakt proximity manager into the beacon pipeline of
 * BaseBeaconManager. The constructor configures scanning and registers the listener. onStart
 * connects to the Kontakt service and starts scanning only once the service reports ready. onStop
 * stops scanning but keeps the connection, and onDestroy disconnects. Each discovery or update
 * callback wraps the devices in KontaktBeacon and hands the list to didRangeBeaconsInRegion.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import android.content.Context;
import android.util.Log;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KontaktManager extends BaseBeaconManager {
    private final ProximityManager proximityManager;
    private static final String TAG = KontaktManager.class.getSimpleName();

    public KontaktManager(Context context, LocationCallback callback) {
        super(callback);
        proximityManager = ProximityManagerFactory.create(context);
        // The scan period arguments are 600000 ms (ten minutes) and 2000 ms; low-latency mode
        // favours fast detection over battery use.
        proximityManager.configuration()
                .scanPeriod(ScanPeriod.create(10 * 60 * 1000, 2000L))
                .scanMode(ScanMode.LOW_LATENCY);
        // The listener is set once here and reused across every start and stop cycle.
        proximityManager.setIBeaconListener(createIBeaconListener());
    }

    @Override
    protected void onStart() {
        // Failures from connecting are reported to the SDK error handler instead of propagating
        // out of onStart.
        try {
            startScanning();
        } catch (Exception e) {
            LfyMaster.getInstance().getErrorHandler().onError("start kontakt location error", e);
        }
    }

    @Override
    protected void onStop() {
        proximityManager.stopScanning();
    }

    @Override
    protected void onDestroy() {
        // Base cleanup runs first, then the Kontakt service connection is released.
        super.onDestroy();
        proximityManager.disconnect();
    }

    private void startScanning() {
        // Scanning can start only after the service connection is ready, so it is deferred into
        // this callback instead of directly following connect.
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.startScanning();
            }
        });
    }

    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                // Logging here is unconditional, unlike BeaconFilter, which checks sDebugBeacons;
                // Locale.US keeps the decimal point fixed in the distance.
                Log.i(TAG, String.format(Locale.US, "IBeacon discovered, mac: %s, major: %s, " +
                                "minor: %s, rssi: %s, distance: %.2f",
                        ibeacon.getAddress(), ibeacon.getMajor(), ibeacon.getMinor(),
                        ibeacon.getRssi(), ibeacon.getDistance()
                        ));
                // A first sighting is forwarded alone as a one-element list.
                List<CynovikBeacon> beaconList = new ArrayList<>();
                beaconList.add(new KontaktBeacon(ibeacon));
                didRangeBeaconsInRegion(beaconList);
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> ibeacons, IBeaconRegion region) {
                // Updates arrive as a batch and are forwarded together in a single call, with one
                // KontaktBeacon per device.
                List<CynovikBeacon> beaconList = new ArrayList<>();
                for (IBeaconDevice device: ibeacons) {
                    Log.i(TAG, String.format(Locale.US, "IBeacon updated, mac: %s, major: %s, " +
                                    "minor: %s, rssi: %s, distance: %.2f",
                            device.getAddress(), device.getMajor(), device.getMinor(),
                            device.getRssi(), device.getDistance()
                    ));
                    beaconList.add(new KontaktBeacon(device));
                }
                didRangeBeaconsInRegion(beaconList);
            }
        };
    }
}
