// Stand-in for com.kontakt.sdk.android.ble.manager.ProximityManager of the Kontakt beacon SDK (not
// served by any registry): ranges iBeacons with Android's BluetoothLeScanner. Each scan result
// holding an iBeacon frame becomes an IBeaconDevice; a beacon not in range before is reported at
// once as discovered, and every UPDATE_INTERVAL the beacons seen since the last report are reported
// as updated. A beacon not seen for LOST_TIMEOUT drops out of range. Scanning follows the configured
// ScanPeriod (scan for the active period, pause for the passive one). Callbacks run on the main
// thread.
package com.kontakt.sdk.android.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProximityManager {
    private static final String TAG = "ProximityManager";
    private static final long UPDATE_INTERVAL = 2000;
    private static final long LOST_TIMEOUT = 10000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Configuration mConfiguration = new Configuration();
    /** Beacons in range by device address; only touched on the main thread. */
    private final Map<String, Tracked> mInRange = new LinkedHashMap<>();
    private IBeaconListener mIBeaconListener;
    private BluetoothLeScanner mScanner;
    private boolean mConnected;
    private boolean mScanning;
    private boolean mScanActive;

    private static final class Tracked {
        IBeaconDevice device;
        long lastSeen;
        boolean updated;
    }

    ProximityManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Configuration configuration() {
        return mConfiguration;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        mIBeaconListener = listener;
    }

    /** Gets ready to scan; {@code listener} is told on the main thread. */
    public void connect(final OnServiceReadyListener listener) {
        // Unlike the Kontakt SDK, which binds its background proximity service before it reports
        // ready, this stub binds no service: it only marks the manager connected and posts
        // onServiceReady to the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                if (listener != null) {
                    listener.onServiceReady();
                }
            }
        });
    }

    public void disconnect() {
        stopScanning();
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
    }

    public void startScanning() {
        if (!mConnected) {
            Log.w(TAG, "startScanning before the service is ready");
            return;
        }
        if (mScanning) {
            return;
        }
        mScanning = true;
        mStartActivePeriod.run();
        mHandler.postDelayed(mUpdate, UPDATE_INTERVAL);
    }

    public void stopScanning() {
        if (!mScanning) {
            return;
        }
        mScanning = false;
        mHandler.removeCallbacks(mStartActivePeriod);
        mHandler.removeCallbacks(mStartPassivePeriod);
        mHandler.removeCallbacks(mUpdate);
        stopScan();
        mInRange.clear();
    }

    private BluetoothLeScanner getScanner() {
        if (mScanner == null) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            mScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        }
        return mScanner;
    }

    private final Runnable mStartActivePeriod = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = getScanner();
            if (scanner == null) {
                Log.w(TAG, "Bluetooth LE is not available; will try again next period");
            } else {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(mConfiguration.mScanMode.getScanSettingsMode())
                        .build();
                try {
                    scanner.startScan(null, settings, mScanCallback);
                    mScanActive = true;
                } catch (SecurityException | IllegalStateException e) {
                    Log.e(TAG, "cannot start the BLE scan", e);
                }
            }
            if (mConfiguration.mScanPeriod != null) {
                mHandler.postDelayed(mStartPassivePeriod, mConfiguration.mScanPeriod.getActivePeriod());
            }
        }
    };

    private final Runnable mStartPassivePeriod = new Runnable() {
        @Override
        public void run() {
            stopScan();
            mHandler.postDelayed(mStartActivePeriod, mConfiguration.mScanPeriod.getPassivePeriod());
        }
    };

    private void stopScan() {
        if (mScanActive) {
            mScanActive = false;
            try {
                mScanner.stopScan(mScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Log.e(TAG, "cannot stop the BLE scan", e);
            }
        }
    }

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            List<IBeaconDevice> updated = new ArrayList<>();
            Iterator<Tracked> iterator = mInRange.values().iterator();
            while (iterator.hasNext()) {
                Tracked tracked = iterator.next();
                if (tracked.updated) {
                    tracked.updated = false;
                    updated.add(tracked.device);
                } else if (now - tracked.lastSeen > LOST_TIMEOUT) {
                    iterator.remove();
                }
            }
            if (!updated.isEmpty() && mIBeaconListener != null) {
                mIBeaconListener.onIBeaconsUpdated(updated, IBeaconRegion.EVERYWHERE);
            }
            if (mScanning) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    private void onDevice(IBeaconDevice device) {
        if (!mScanning) {
            return;
        }
        String key = device.getAddress() != null ? device.getAddress()
                : device.getProximityUUID() + ":" + device.getMajor() + ":" + device.getMinor();
        Tracked tracked = mInRange.get(key);
        boolean discovered = tracked == null;
        if (discovered) {
            tracked = new Tracked();
            mInRange.put(key, tracked);
        }
        tracked.device = device;
        tracked.lastSeen = SystemClock.elapsedRealtime();
        tracked.updated = true;
        if (discovered && mIBeaconListener != null) {
            mIBeaconListener.onIBeaconDiscovered(device, IBeaconRegion.EVERYWHERE);
        }
    }

    private void handleScanResult(final ScanResult result) {
        final IBeaconDevice device = IBeaconDevice.fromScanResult(result);
        if (device == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onDevice(device);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDevice(device);
                }
            });
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE scan failed, error " + errorCode);
            mScanActive = false;
        }
    };

    /** Scan settings; the setters return this configuration so calls can be chained. */
    public static final class Configuration {
        private ScanPeriod mScanPeriod;
        private ScanMode mScanMode = ScanMode.LOW_LATENCY;

        private Configuration() {
        }

        /** Alternate active and passive periods; without one the scan runs continuously. */
        public Configuration scanPeriod(ScanPeriod scanPeriod) {
            mScanPeriod = scanPeriod;
            return this;
        }

        public Configuration scanMode(ScanMode scanMode) {
            mScanMode = scanMode;
            return this;
        }
    }
}
