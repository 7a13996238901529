/*
 * Asks for coarse and fine location for GuideMapFrag: enableMyLocation runs at once if both are
 * held, otherwise they are requested with code 3, and the result enables it only when verification
 * passes.
 */
package com.cynovik.guide.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class GuideMapFragPermissionsDispatcher {
  private static final int REQUEST_ENABLEMYLOCATION = 3;

  private static final String[] PERMISSION_ENABLEMYLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private GuideMapFragPermissionsDispatcher() {
  }

  /**
   * Needs an attached activity, since requireActivity throws otherwise.
   */
  static void enableMyLocationWithPermissionCheck(@NonNull GuideMapFrag target) {
    FragmentActivity activity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_ENABLEMYLOCATION)) {
      target.enableMyLocation();
    } else {
      target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }
  }

  /**
   * Other request codes are ignored, so a denied or partial grant leaves my-location off.
   */
  static void onRequestPermissionsResult(@NonNull GuideMapFrag target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ENABLEMYLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.enableMyLocation();
        }
        break;
      default:
        break;
    }
  }
}
