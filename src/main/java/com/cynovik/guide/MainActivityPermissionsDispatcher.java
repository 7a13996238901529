/*
 * Runs MainActivity.contactEmail only once both the coarse and fine location permissions are
 * granted, asking for them first when they are missing. The activity has to forward its permission
 * results to onRequestPermissionsResult, which calls contactEmail on a full grant and otherwise
 * tells the activity whether the refusal was permanent or a plain denial.
 */
package com.cynovik.guide;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

  private static final int REQUEST_CONTACTEMAIL = 8;

  private static final String[] PERMISSION_CONTACTEMAIL = new String[] {
      "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" };

  private MainActivityPermissionsDispatcher() {
  }

  static void contactEmailWithPermissionCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CONTACTEMAIL)) {
      target.contactEmail();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CONTACTEMAIL, REQUEST_CONTACTEMAIL);
    }
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CONTACTEMAIL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.contactEmail();
        } else {
          // After a denial, a false rationale result means the user chose not to be asked again,
          // so that case goes to the never-ask-again callback.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CONTACTEMAIL)) {
            target.onLocationPermissionNeverAskAgain();
          } else {
            target.onLocationPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }
}
