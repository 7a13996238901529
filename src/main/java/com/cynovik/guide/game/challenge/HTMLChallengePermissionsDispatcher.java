/*
 * Runs the HTMLChallenge actions that need runtime permissions. Each ...WithPermissionCheck method
 * calls the action at once when the activity already holds the permission. Otherwise it asks for
 * the permission through the fragment, using that action's own request code. The fragment must
 * pass its permission result to onRequestPermissionsResult, which matches the code back to the
 * action and runs it once every permission was granted.
 */
package com.cynovik.guide.game.challenge;

import permissions.dispatcher.PermissionUtils;

final class HTMLChallengePermissionsDispatcher {
  private static final String[] PERMISSION_OPENCAMERA = new String[] {"android.permission.CAMERA"};
  
  /**
   * Request codes 4, 5 and 6 differ from each other, so a result can be traced back to the action
   * that asked for it.
   */
  private static final int REQUEST_OPENCAMERA = 4;
  
  private static final String[] PERMISSION_RECORDVIDEO = new String[] {"android.permission.CAMERA"};
  
  private static final int REQUEST_RECORDVIDEO = 5;
  
  private static final String[] PERMISSION_SAVEIMAGETOGALLERY = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
  
  private static final int REQUEST_SAVEIMAGETOGALLERY = 6;
  
  private HTMLChallengePermissionsDispatcher() {
  }
  
  static void saveImageToGalleryWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_SAVEIMAGETOGALLERY)) {
      target.saveImageToGallery();
    } else {
      target.requestPermissions(PERMISSION_SAVEIMAGETOGALLERY, REQUEST_SAVEIMAGETOGALLERY);
    }
  }

  static void openCameraWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_OPENCAMERA)) {
      target.openCamera();
    } else {
      target.requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
    }
  }

  static void recordVideoWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_RECORDVIDEO)) {
      target.recordVideo();
    } else {
      target.requestPermissions(PERMISSION_RECORDVIDEO, REQUEST_RECORDVIDEO);
    }
  }

  static void onRequestPermissionsResult(HTMLChallenge target, int requestCode,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_OPENCAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.openCamera();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
          target.onNeverAskAgain();
        } else {
          target.onPermissionDenied();
        }
        break;
      case REQUEST_RECORDVIDEO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.recordVideo();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RECORDVIDEO)) {
          target.onNeverAskAgain();
        } else {
          target.onPermissionDenied();
        }
        break;
      case REQUEST_SAVEIMAGETOGALLERY:
        // For the gallery save, a grant runs the save as if it had been called directly; any other
        // result ends here.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.saveImageToGallery();
        }
        break;
      default:
        break;
    }
  }
}
