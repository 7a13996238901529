// Stand-in for com.kontakt.sdk.android.ble.configuration.ScanPeriod of the Kontakt beacon SDK (not
// served by any registry): scanning alternates an active period (scanning) and a passive one (idle).
package com.kontakt.sdk.android.ble.configuration;

public final class ScanPeriod {
    private final long mActivePeriod;
    private final long mPassivePeriod;

    private ScanPeriod(long activePeriod, long passivePeriod) {
        mActivePeriod = activePeriod;
        mPassivePeriod = passivePeriod;
    }

    /**
     * @param activePeriod  milliseconds of scanning, more than 0
     * @param passivePeriod milliseconds of pause between two active periods, 0 or more
     */
    public static ScanPeriod create(long activePeriod, long passivePeriod) {
        if (activePeriod <= 0 || passivePeriod < 0) {
            throw new IllegalArgumentException("bad scan period " + activePeriod + "/" + passivePeriod);
        }
        return new ScanPeriod(activePeriod, passivePeriod);
    }

    public long getActivePeriod() {
        return mActivePeriod;
    }

    public long getPassivePeriod() {
        return mPassivePeriod;
    }
}
