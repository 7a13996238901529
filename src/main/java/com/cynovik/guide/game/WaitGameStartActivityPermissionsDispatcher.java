/*
 * Gates WaitGameStartActivity.startGame behind both location permissions. If both are already held
 * it starts at once; otherwise it requests them and later routes the result to startGame, or to
 * the denied or never-ask handler.
 */
package com.cynovik.guide.game;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WaitGameStartActivityPermissionsDispatcher {
	private static final int REQUEST_STARTGAME = 21;

	private static final String[] PERMISSION_STARTGAME = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	private WaitGameStartActivityPermissionsDispatcher() {
	}

	static void startGameWithPermissionCheck(WaitGameStartActivity target) {
		// Proceeds only when every permission in the array is held.
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGAME)) {
			target.startGame();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_STARTGAME, REQUEST_STARTGAME);
		}
	}

	static void onRequestPermissionsResult(WaitGameStartActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STARTGAME:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.startGame();
				} else {
					// A denial with no rationale to show means the user chose not to be asked
					// again, so only the app settings can grant it now.
					if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGAME)) {
						target.onLocationPermissionNeverAsk();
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
