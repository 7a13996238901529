/*
 * Runs RedeemFragment.showQRCode only while the camera permission is held. Otherwise it asks for
 * the permission and finishes the call when the fragment forwards the permission result.
 */
package com.cynovik.guide.fragment;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class RedeemFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_SHOWQRCODE = new String[]{Manifest.permission.CAMERA};

    /**
     * Ties a forwarded permission result back to the scanner request; results with any other code
     * are ignored.
     */
    private static final int REQUEST_SHOWQRCODE = 10;

    private RedeemFragmentPermissionsDispatcher() {
    }

    static void showQRCodeWithPermissionCheck(RedeemFragment target) {
        FragmentActivity targetActivity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(targetActivity, PERMISSION_SHOWQRCODE)) {
            target.showQRCode();
        } else {
            target.requestPermissions(PERMISSION_SHOWQRCODE, REQUEST_SHOWQRCODE);
        }
    }

    static void onRequestPermissionsResult(RedeemFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWQRCODE:
                // Shows the scanner only if the request was granted; a denial leaves the typed
                // form in place.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showQRCode();
                }
                break;
            default:
                break;
        }
    }
}
