// Stand-in for com.kontakt.sdk.android.ble.configuration.ScanMode of the Kontakt beacon SDK (not
// served by any registry): the BLE scan mode handed to Android's scanner.
package com.kontakt.sdk.android.ble.configuration;

import android.bluetooth.le.ScanSettings;

public enum ScanMode {
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int mScanSettingsMode;

    ScanMode(int scanSettingsMode) {
        mScanSettingsMode = scanSettingsMode;
    }

    /** The matching {@link ScanSettings} scan mode. */
    public int getScanSettingsMode() {
        return mScanSettingsMode;
    }
}
