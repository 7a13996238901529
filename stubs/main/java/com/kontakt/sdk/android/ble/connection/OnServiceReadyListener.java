// Stand-in for com.kontakt.sdk.android.ble.connection.OnServiceReadyListener of the Kontakt beacon
// SDK (not served by any registry): told when ProximityManager.connect has finished.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
