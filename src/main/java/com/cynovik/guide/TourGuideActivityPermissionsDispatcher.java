/*
 * Requests one of three permission sets for TourGuideActivity and calls back into it once they are
 * granted. The sets are Bluetooth admin and Bluetooth plus location, Bluetooth scan and connect
 * plus location, or location alone. Each WithPermissionCheck method calls the target's matching
 * method at once when every permission is already held; otherwise it requests the set under its
 * own request code. The activity must forward its permission results to
 * onRequestPermissionsResult, which uses that code to route back to the same target method when
 * all results are granted.
 */
package com.cynovik.guide;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Helper class to create GPS permission requests
 */
@SuppressWarnings("ConstantConditions")
final class TourGuideActivityPermissionsDispatcher {

    /**
     * Request codes 12, 13 and 14 must stay distinct, since the code alone identifies which set a
     * result belongs to.
     */
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 12;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private TourGuideActivityPermissionsDispatcher() {
    }

    static void onRequestPermissionsResult(TourGuideActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONPERMISSION:
                // For this code and code 13 only the full-grant case is handled, so a denial
                // leaves the target uncalled.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionSdk31();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionWithoutBt();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
                    target.onNeverAskGPSNormal();
                } else {
                    target.onPermissionDeniedNormal();
                }
                break;
            default:
                break;
        }
    }

    static void requestLocationPermissionWithPermissionCheck(TourGuideActivity target) {
        // hasSelfPermissions is true only when all of the listed permissions are held; then no
        // dialog is shown and the result callback is skipped.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 13;

    /**
     * Scan and connect are the Bluetooth runtime permissions from API level 31 onward, which
     * replace the admin and basic pair used in the first set.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};


    static void requestLocationPermissionSdk31WithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.requestLocationPermissionSdk31();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }
    }

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 14;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    static void requestLocationPermissionWithoutBtWithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
            target.requestLocationPermissionWithoutBt();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
        }
    }
}
