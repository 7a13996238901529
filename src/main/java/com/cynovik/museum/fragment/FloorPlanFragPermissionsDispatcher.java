/*
 * Gates FloorPlanFrag's two Bluetooth dialogs behind runtime permissions: each WithPermissionCheck
 * call shows its dialog at once when every permission in its set is held, otherwise requests the
 * set under its own code. The fragment must forward results to onRequestPermissionsResult, which
 * shows the matching dialog only if all were granted.
 */
package com.cynovik.museum.fragment;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class FloorPlanFragPermissionsDispatcher {

  /**
   * The literal codes 1 and 2 used below must match these constants.
   */
  private static final int REQUEST_SHOWBLUETOOTHDIALOGSDK30 = 1;

  private static final String[] PERMISSION_SHOWBLUETOOTHDIALOGSDK30 = new String[]{
      "android.permission.BLUETOOTH_ADMIN",
      "android.permission.BLUETOOTH",
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_SHOWBLUETOOTHDIALOGSDK31 = 2;

  /**
   * The second set uses scan and connect permissions in place of the older Bluetooth pair, keeping
   * both location permissions.
   */
  private static final String[] PERMISSION_SHOWBLUETOOTHDIALOGSDK31 = new String[]{
      "android.permission.BLUETOOTH_SCAN",
      "android.permission.BLUETOOTH_CONNECT",
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.ACCESS_FINE_LOCATION"};

  private FloorPlanFragPermissionsDispatcher() {
  }

  static void showBluetoothDialogSdk30WithPermissionCheck(FloorPlanFrag target) {
    FragmentActivity activity = target.requireActivity();
    String[] permissions = PERMISSION_SHOWBLUETOOTHDIALOGSDK30;
    if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
      target.showBluetoothDialogSdk30();
    } else {
      target.requestPermissions(permissions, 1);
    }
  }

  static void showBluetoothDialogSdk31WithPermissionCheck(FloorPlanFrag target) {
    FragmentActivity activity = target.requireActivity();
    String[] permissions = PERMISSION_SHOWBLUETOOTHDIALOGSDK31;
    if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
      target.showBluetoothDialogSdk31();
    } else {
      target.requestPermissions(permissions, 2);
    }
  }

  /**
   * Codes other than 1 and 2 are ignored, and a denial shows nothing.
   */
  static void onRequestPermissionsResult(FloorPlanFrag target, int requestCode,
      int[] grantResults) {
    if (requestCode != 1) {
      if (requestCode == 2 && PermissionUtils.verifyPermissions(grantResults)) {
        target.showBluetoothDialogSdk31();
      }
    } else if (PermissionUtils.verifyPermissions(grantResults)) {
      target.showBluetoothDialogSdk30();
    }
  }
}
