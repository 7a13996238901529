/*
 * Runs the CAMERA runtime permission flow for UploadPicture. openCameraWithPermissionCheck opens
 * the camera at once when the permission is held, and otherwise requests it under a private
 * request code. The fragment's onRequestPermissionsResult must forward results here, where a grant
 * opens the camera and a denial goes to onNeverAskAgain or onPermissionDenied.
 */
package com.cynovik.guide.game.challenge;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class UploadPicturePermissionsDispatcher {

    private static final int REQUEST_OPENCAMERA = 0x0014;

    private static final String[] PERMISSION_OPENCAMERA = new String[] {"android.permission.CAMERA"};

    private UploadPicturePermissionsDispatcher() {
    }

    static void openCameraWithPermissionCheck(UploadPicture target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_OPENCAMERA)) {
            target.openCamera();
        } else {
            target.requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }
    }

    static void onRequestPermissionsResult(UploadPicture target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OPENCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openCamera();
                } else {
                    // After a denial, having no rationale to show means the system will not ask
                    // again, so the user has to grant the permission in settings.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
                        target.onNeverAskAgain();
                    } else {
                        target.onPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

}
