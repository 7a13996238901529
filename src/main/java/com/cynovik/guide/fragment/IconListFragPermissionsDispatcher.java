/*
 * Makes IconListFrag.switchToNearByMode run only while both location permissions are held. If they
 * are held it runs at once; otherwise the fragment requests them with a fixed request code. The
 * fragment passes the permission result back, and the switch then runs only if every permission
 * was granted.
 */
package com.cynovik.guide.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class IconListFragPermissionsDispatcher {
    /**
     * Result code that onRequestPermissionsResult matches to know the answer belongs to this
     * request.
     */
    private static final int REQUEST_SWITCHTONEARBYMODE = 7;

    private static final String[] PERMISSION_SWITCHTONEARBYMODE = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private IconListFragPermissionsDispatcher() {
    }

    static void switchToNearByModeWithPermissionCheck(@NonNull IconListFrag target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_SWITCHTONEARBYMODE;
        // Both the coarse and the fine location permission must already be held.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.switchToNearByMode();
        } else {
            target.requestPermissions(permissions, REQUEST_SWITCHTONEARBYMODE);
        }
    }

    static void onRequestPermissionsResult(@NonNull IconListFrag target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SWITCHTONEARBYMODE:
                // A denied permission means the switch is not run and the list is not rebuilt.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.switchToNearByMode();
                }
                break;
            default:
                break;
        }
    }
}
