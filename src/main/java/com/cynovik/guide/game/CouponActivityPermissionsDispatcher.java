/*
 * Runs CouponActivity.saveCouponImage only when WRITE_EXTERNAL_STORAGE is held, otherwise requests
 * it and handles the answer passed on from the activity.
 */
package com.cynovik.guide.game;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CouponActivityPermissionsDispatcher {
  private static final int REQUEST_SAVECOUPONIMAGE = 0;

  private static final String[] PERMISSION_SAVECOUPONIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private CouponActivityPermissionsDispatcher() {
  }

  /**
   * With the permission already granted the image is saved at once; otherwise saving waits for the
   * permission result.
   */
  static void saveCouponImageWithPermissionCheck(CouponActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECOUPONIMAGE)) {
      target.saveCouponImage();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVECOUPONIMAGE, REQUEST_SAVECOUPONIMAGE);
    }
  }

  /**
   * A denial where no rationale may be shown is treated as never-ask-again; an ordinary denial
   * does nothing, so the activity stays open.
   */
  static void onRequestPermissionsResult(CouponActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVECOUPONIMAGE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.saveCouponImage();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVECOUPONIMAGE)) {
          target.onNeverAskSaveCouponImage();
        }
      }
        break;
      default:
        break;
    }
  }
}
