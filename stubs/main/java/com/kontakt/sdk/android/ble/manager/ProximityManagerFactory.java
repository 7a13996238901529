// Stand-in for com.kontakt.sdk.android.ble.manager.ProximityManagerFactory of the Kontakt beacon SDK
// (not served by any registry).
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {
    private ProximityManagerFactory() {
    }

    public static ProximityManager create(Context context) {
        return new ProximityManager(context);
    }
}
