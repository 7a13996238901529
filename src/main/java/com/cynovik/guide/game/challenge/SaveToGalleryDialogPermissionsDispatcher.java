/*
 * Saves the coupon image of UploadPicture.SaveToGalleryDialog when storage write permission is
 * already held, and asks for the permission first when it is missing.
 */
package com.cynovik.guide.game.challenge;

import permissions.dispatcher.PermissionUtils;

final class SaveToGalleryDialogPermissionsDispatcher {
  private static final String[] PERMISSION_SAVECOUPONIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
  
  private static final int REQUEST_SAVECOUPONIMAGE = 11;
  
  private SaveToGalleryDialogPermissionsDispatcher() {
  }
  
  static void saveCouponImageWithPermissionCheck(UploadPicture.SaveToGalleryDialog target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_SAVECOUPONIMAGE)) {
      target.saveCouponImage();
    } else {
      target.requestPermissions(PERMISSION_SAVECOUPONIMAGE, REQUEST_SAVECOUPONIMAGE);
    }
  }

  static void onRequestPermissionsResult(UploadPicture.SaveToGalleryDialog target,
                                         int requestCode, int[] grantResults) {
    // A result with request code 11 runs the save only when every permission was granted; other
    // codes are ignored.
    if (requestCode == REQUEST_SAVECOUPONIMAGE) {
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.saveCouponImage();
      }
    }
  }
}
