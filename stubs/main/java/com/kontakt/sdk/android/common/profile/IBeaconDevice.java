// Stand-in for com.kontakt.sdk.android.common.profile.IBeaconDevice of the Kontakt beacon SDK (not
// served by any registry): one iBeacon reading, parsed from a BLE scan result's Apple manufacturer
// data, with distance estimated from rssi and the advertised 1 m power (log-distance model).
package com.kontakt.sdk.android.common.profile;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.kontakt.sdk.android.common.Proximity;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconDevice {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final int IBEACON_TYPE = 0x02;
    private static final int IBEACON_LENGTH = 0x15;
    /** Path-loss exponent of the log-distance model; 2 is free space. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final String mAddress;
    private final UUID mProximityUUID;
    private final int mMajor;
    private final int mMinor;
    private final int mTxPower;
    private final int mRssi;
    private final double mDistance;
    private final Proximity mProximity;

    private IBeaconDevice(String address, UUID uuid, int major, int minor, int txPower, int rssi) {
        mAddress = address;
        mProximityUUID = uuid;
        mMajor = major;
        mMinor = minor;
        mTxPower = txPower;
        mRssi = rssi;
        mDistance = estimateDistance(rssi, txPower);
        mProximity = Proximity.fromDistance(mDistance);
    }

    /**
     * Reads an iBeacon frame: manufacturer data of company 0x004C holding 0x02 0x15, a 16-byte
     * proximity UUID, major and minor (big endian) and the signed power measured at 1 m.
     *
     * @return null when the scan result is not an iBeacon
     */
    public static IBeaconDevice fromScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23
                || (data[0] & 0xff) != IBEACON_TYPE || (data[1] & 0xff) != IBEACON_LENGTH) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        int txPower = buffer.get();
        String address = result.getDevice() != null ? result.getDevice().getAddress() : null;
        return new IBeaconDevice(address, uuid, major, minor, txPower, result.getRssi());
    }

    /** d = 10 ^ ((txPower - rssi) / (10 n)) metres; NaN when there is no usable reading. */
    private static double estimateDistance(int rssi, int txPower) {
        if (rssi == 0 || txPower == 0) {
            return Double.NaN;
        }
        return Math.pow(10.0, (txPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID getProximityUUID() {
        return mProximityUUID;
    }

    /**
     * The Kontakt unique id. A plain iBeacon frame does not carry it, so this is null.
     */
    public String getUniqueId() {
        return null;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    /** Estimated distance in metres. */
    public double getDistance() {
        return mDistance;
    }

    public Proximity getProximity() {
        return mProximity;
    }
}
