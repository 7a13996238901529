/*
 * Requests runtime permissions for TreasureHuntActivity in three sets: classic Bluetooth plus
 * location, Bluetooth scan and connect plus location, or location alone. Each check method calls
 * the matching activity method directly when every permission is already held, and otherwise asks
 * the system under its own request code. onRequestPermissionsResult maps that code back and calls
 * the same method once all are granted. Denial handling exists only for the classic set.
 */
package com.cynovik.guide.game;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class TreasureHuntActivityPermissionsDispatcher {

    /**
     * Codes 17, 18 and 19 must stay distinct, since the result switch routes on them.
     */
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 17;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = {
        "android.permission.BLUETOOTH_ADMIN",
        "android.permission.BLUETOOTH",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 18;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = {
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 19;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    private TreasureHuntActivityPermissionsDispatcher() {
    }

    /**
     * Which of the three sets applies is left to the caller.
     */
    static void requestLocationPermissionSdk31WithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.requestLocationPermissionSdk31();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }
    }

    static void requestLocationPermissionWithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    static void requestLocationPermissionWithoutBtWithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
            target.requestLocationPermissionWithoutBt();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
        }
    }

    /**
     * verifyPermissions is true only when every result is granted.
     */
    static void onRequestPermissionsResult(TreasureHuntActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                } else {
                    // When the rationale should not be shown, the user has chosen not to be asked
                    // again, so onNeverAskGPSNormal runs; otherwise onPermissionDeniedNormal does.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                        target.onNeverAskGPSNormal();
                    } else {
                        target.onPermissionDeniedNormal();
                    }
                }
                break;
            // For the two newer sets a denial calls nothing on the activity.
            case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionSdk31();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionWithoutBt();
                }
                break;
            // Unrelated request codes are ignored, so the activity can forward all of its results
            // here.
            default:
                break;
        }
    }
}
