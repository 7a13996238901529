// Stand-in for com.kontakt.sdk.android.common.KontaktSDK of the Kontakt beacon SDK (not served by
// any registry). The real SDK keeps the API key for its cloud services; this stand-in has no cloud
// part, so initialising only reads and keeps the key from the manifest meta-data.
package com.kontakt.sdk.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class KontaktSDK {
    private static final String TAG = "KontaktSDK";
    private static final String API_KEY_META_DATA = "kontakt.io.API_KEY";

    private static String sApiKey;

    private KontaktSDK() {
    }

    /** Reads the API key from the {@code kontakt.io.API_KEY} meta-data of the application. */
    public static synchronized void initialize(Context context) {
        String key = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                key = metaData.getString(API_KEY_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "cannot read application meta-data", e);
        }
        if (key == null) {
            Log.w(TAG, "no " + API_KEY_META_DATA + " meta-data; beacon ranging works without it");
        }
        sApiKey = key;
    }
}
