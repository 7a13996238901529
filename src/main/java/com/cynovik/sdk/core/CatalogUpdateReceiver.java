package com.cynovik.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the daily alarm set by CatalogManager when auto download is on: checks for a newer
 * catalogue, and the reload that follows queues guide upgrades.
 */
public class CatalogUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "CatalogUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LfyMaster.getInstance().getCatalogManager().checkUpdate();
        } catch (LfyMaster.MasterNotInitializedException e) {
            // The application initialises the master at start; without it there is no app id to
            // check for.
            Log.w(TAG, "catalog update skipped: " + e.getMessage());
        }
    }
}
