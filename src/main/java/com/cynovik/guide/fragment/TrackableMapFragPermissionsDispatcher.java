/*
 * Gates two TrackableMapFrag actions, the location-settings check and the locate-me action, behind
 * the coarse and fine location permissions. For each action it runs the action at once when the
 * permissions are held. If a rationale is due, it hands the fragment a PermissionRequest whose
 * proceed or cancel the fragment calls later. Otherwise it asks the system, tagging the request
 * with code 15 or 16. The fragment must forward its permission result to
 * onRequestPermissionsResult here, which uses that code to pick the same action or a denial
 * callback.
 */
package com.cynovik.guide.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TrackableMapFragPermissionsDispatcher {

    /**
     * Request code for the location-settings path; the literal 15 used in requestPermissions and
     * onRequestPermissionsResult must stay equal to it.
     */
    private static final int REQUEST_CHECKLOCATIONSETTINGS = 15;

    private static final String[] PERMISSION_CHECKLOCATIONSETTINGS = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Request code for the locate-me path; the literal 16 used below must stay equal to it, and it
     * must differ from the code above or results would be routed to the wrong action.
     */
    private static final int REQUEST_ONLOCATEMECLICKINTERNAL = 16;

    private static final String[] PERMISSION_ONLOCATEMECLICKINTERNAL = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private TrackableMapFragPermissionsDispatcher() {
    }

    static void checkLocationSettingsWithPermissionCheck(@NonNull TrackableMapFrag target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_CHECKLOCATIONSETTINGS;
        // Both location permissions must already be granted for the action to run without
        // prompting.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.checkLocationSettings();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
            // The fragment shows its own explanation and later calls proceed to ask again or
            // cancel to give up.
            target.showRationaleForLocation(new TrackableMapFragCheckLocationSettingsPermissionRequest(target));
        } else {
            // The answer arrives in the fragment's onRequestPermissionsResult, which must pass
            // code 15 back here to reach checkLocationSettings.
            target.requestPermissions(permissions, 15);
        }
    }

    /**
     * Held by the fragment while the rationale is showing; the weak reference lets a destroyed
     * fragment be collected, and proceed or cancel then do nothing.
     */
    private static final class TrackableMapFragCheckLocationSettingsPermissionRequest implements PermissionRequest {
        private final WeakReference<TrackableMapFrag> weakTarget;

        private TrackableMapFragCheckLocationSettingsPermissionRequest(TrackableMapFrag target) {
            this.weakTarget = new WeakReference<TrackableMapFrag>(target);
        }

        @Override
        public void proceed() {
            TrackableMapFrag trackableMapFrag = (TrackableMapFrag) this.weakTarget.get();
            if (trackableMapFrag != null) {
                // Re-requests under the same code so the answer follows the location-settings
                // branch of onRequestPermissionsResult.
                trackableMapFrag.requestPermissions(TrackableMapFragPermissionsDispatcher.PERMISSION_CHECKLOCATIONSETTINGS, 15);
            }
        }

        @Override
        public void cancel() {
            TrackableMapFrag trackableMapFrag = (TrackableMapFrag) this.weakTarget.get();
            if (trackableMapFrag != null) {
                // Declining the rationale is reported the same way as an ordinary denial.
                trackableMapFrag.onLocationPermissionDenied();
            }
        }
    }

    /**
     * Same three-way flow as the location-settings check, but it runs onLocateMeClickInternal and
     * uses code 16.
     */
    static void onLocateMeClickInternalWithPermissionCheck(@NonNull TrackableMapFrag target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_ONLOCATEMECLICKINTERNAL;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.onLocateMeClickInternal();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
            target.showRationaleForLocation(new TrackableMapFragOnLocateMeClickInternalPermissionRequest(target));
        } else {
            target.requestPermissions(permissions, 16);
        }
    }

    private static final class TrackableMapFragOnLocateMeClickInternalPermissionRequest implements PermissionRequest {
        private final WeakReference<TrackableMapFrag> weakTarget;

        private TrackableMapFragOnLocateMeClickInternalPermissionRequest(TrackableMapFrag target) {
            this.weakTarget = new WeakReference<TrackableMapFrag>(target);
        }

        @Override
        public void proceed() {
            TrackableMapFrag trackableMapFrag = (TrackableMapFrag) this.weakTarget.get();
            if (trackableMapFrag != null) {
                trackableMapFrag.requestPermissions(TrackableMapFragPermissionsDispatcher.PERMISSION_ONLOCATEMECLICKINTERNAL, 16);
            }
        }

        @Override
        public void cancel() {
            TrackableMapFrag trackableMapFrag = (TrackableMapFrag) this.weakTarget.get();
            if (trackableMapFrag != null) {
                trackableMapFrag.onLocationPermissionDenied();
            }
        }
    }

    /**
     * Codes other than 15 and 16 are ignored. After a refusal, the rationale check separates the
     * two cases: if the user chose not to be asked again, no rationale is due and
     * onLocationPermissionNeverAskAgain runs; otherwise onLocationPermissionDenied runs.
     */
    static void onRequestPermissionsResult(@NonNull TrackableMapFrag target, int requestCode, @NonNull int[] grantResults) {
        if (requestCode != 15) {
            if (requestCode == 16) {
                // verifyPermissions needs every result to be granted, so granting only coarse
                // location still counts as a refusal.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocateMeClickInternal();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATEMECLICKINTERNAL)) {
                    target.onLocationPermissionNeverAskAgain();
                } else {
                    target.onLocationPermissionDenied();
                }
            }
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            target.checkLocationSettings();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKLOCATIONSETTINGS)) {
            target.onLocationPermissionNeverAskAgain();
        } else {
            target.onLocationPermissionDenied();
        }
    }
}
