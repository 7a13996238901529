/*
 * Runs QRCodeActivity.addFrag only once the CAMERA permission is held, and asks the user for it
 * otherwise. addFragWithPermissionCheck either adds the scanner at once or issues a request with
 * REQUEST_ADDFRAG. The activity forwards the answer to onRequestPermissionsResult, which adds the
 * scanner on grant or calls onCameraDenied.
 */
package com.cynovik.guide;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class QRCodeActivityPermissionsDispatcher {
    private static final int REQUEST_ADDFRAG = 9;

    private static final String[] PERMISSION_ADDFRAG = new String[] {Manifest.permission.CAMERA};

    private QRCodeActivityPermissionsDispatcher() {
    }

    static void addFragWithPermissionCheck(@NonNull QRCodeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ADDFRAG)) {
            target.addFrag();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ADDFRAG, REQUEST_ADDFRAG);
        }
    }

    static void onRequestPermissionsResult(@NonNull QRCodeActivity target, int requestCode,
            @NonNull int[] grantResults) {
        switch (requestCode) {
        // Any other request code is ignored here.
        case REQUEST_ADDFRAG:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.addFrag();
            } else {
                target.onCameraDenied();
            }
            break;
        default:
            break;
        }
    }
}
