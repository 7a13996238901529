/*
 * Shows one floor of an indoor guide as a map or list view and keeps the active floor and region
 * in step with UWB positions or beacon ranging. Location managers call back into setLocation or
 * didRangeBeacons. Those callbacks pass candidate floors and regions through two DelayedActivator
 * instances, which confirm a change only after repeated sightings. Confirmed changes go to
 * activeRegion and setFloorInternal, which update the view, notify the host IndoorGuideCallback
 * and save progress. Routes come from WayFinding on a background thread, and a delayed handler can
 * switch back from a floor the user picked by hand to the one the beacons detect.
 */
package com.cynovik.museum.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.IndoorContentActivity;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.navigation.NavigationCallback;
import com.cynovik.museum.view.FloorListView;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.kontakt.KontaktManager;
import com.cynovik.sdk.location.uwb.UWBManager;
import com.cynovik.sdk.wayfinding.WayFinding;
import com.sromku.polygon.Point;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FloorPlanFrag extends Fragment implements UWBManager.LocationCallback, BaseBeaconManager.LocationCallback {

    private static final String TAG = FloorPlanFrag.class.getName();
    private static final String PREF_SAVED_FLOOR = "saved_floor";
    private static final String PREF_SAVED_REGION = "saved_region";
    /**
     * The Bluetooth prompt is offered at most once per fragment instance, and never below API 18
     * because the flag starts false there.
     */
    private boolean mShowBluetoothDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Tracks the confirmed and pending region index on the current floor; -1 means no region.
     */
    private DelayedActivator<Integer> mRegionActivator = new DelayedActivator<>(sMaxPendingActiveSeconds, -1);
    /**
     * Tracks the floor detected from beacons, which can differ from mCurrentFloor after a manual
     * floor change.
     */
    private DelayedActivator<IndoorFloor> mFloorActivator = new DelayedActivator<>(sMaxPendingActiveSeconds, null);

    private FloorPlanView mFloorPlanView;
    private IndoorGuide mGuide;
    private IndoorFloor mCurrentFloor;
    private int mPlayingRegion;
    /**
     * Remembered region per floor, indexed by floor index. activeRegion keeps at most one entry
     * that is not -1.
     */
    private int[] mLastPlayingRegion;
    private Disposable mWayFindingDisposable;
    private Disposable mRouteDisposable;
    private DelayedHandler mHandler;
    private IndoorGuideCallback mCallback;
    private Point mCurrentPosition;
    private LfyMaster.LocationManager mLocationManager;
    private TextView mSolveTime;
    private SparseArrayCompat<GuideBeacon> mBeacons;
    private Disposable mEventListener;
    private NavigationCallback mNavigationCallback;

    public FloorPlanFrag() {
        mHandler = new DelayedHandler(this);
    }

    /**
     * The host context must implement IndoorGuideCallback, or the cast throws. The location
     * manager depends on the guide's detection method; any other method leaves it null, so every
     * later use null-checks it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mCallback = (IndoorGuideCallback) context;
        mGuide = mCallback.getGuide();

        mLastPlayingRegion = new int[mGuide.getFloorNumber()];
        Arrays.fill(mLastPlayingRegion, -1);

        switch (mGuide.getLocationDetectionMethod()) {
            case UWB:
                mLocationManager = new UWBManager(mGuide, this);
                break;
            case BEACON:
                mLocationManager = new KontaktManager(context, this);
                // Beacon mode hands the manager the beacons of every floor, so floor changes can
                // be detected from any floor.
                setAllBeacons();
                break;
            default:
                break;
        }

        // Way-finding requests from the content screen arrive as bus events; the subscription
        // lives until onDetach disposes it.
        mEventListener = EventBus.getInstance()
                .subscribeFor(IndoorContentActivity.ShowWayFindingEvent.class)
                .subscribe(showWayFindingEvent -> showWayFinding());
    }

    /**
     * Floors that return a null beacon list are skipped rather than failing the merge.
     */
    private void setAllBeacons() {
        List<GuideBeacon> allBeacons = new ArrayList<>();

        for (int i = 0; i < mGuide.getFloorNumber(); i++) {
            List<GuideBeacon> floorBeacons = mGuide.getFloor(i).getBeacons();
            if (floorBeacons != null) {
                allBeacons.addAll(floorBeacons);
            }
        }

        mLocationManager.setAllBeacons(allBeacons);
    }

    /**
     * The guide and callback are cleared here, so code that runs after detach must not reach them.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null;
        mGuide = null;
        // Drops any queued switch-back so the handler does not change floors on a detached
        // fragment.
        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR) {
            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
        }

        if (mLocationManager != null) {
            mLocationManager.stop();
            mLocationManager = null;
        }

        if (mEventListener != null) {
            mEventListener.dispose();
            mEventListener = null;
        }

        releaseWayFinding();
    }

    /**
     * Beacon scanning needs runtime permissions that differ from API 31 on, so the check goes
     * through the dispatcher helper for the running platform level.
     */
    private void showBluetoothDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            FloorPlanFragPermissionsDispatcher.showBluetoothDialogSdk31WithPermissionCheck(this);
        } else {
            FloorPlanFragPermissionsDispatcher.showBluetoothDialogSdk30WithPermissionCheck(this);
        }
    }

    /**
     * Entry point for the permission check below API 31.
     */
    void showBluetoothDialogSdk30() {
        showBluetoothDialogInternal();
    }

    /**
     * Entry point for the permission check from API 31 on.
     */
    void showBluetoothDialogSdk31() {
        showBluetoothDialogInternal();
    }

    /**
     * For beacon managers this is where scanning starts, because onResume routes them here instead
     * of calling start directly.
     */
    private void showBluetoothDialogInternal() {
        if (mShowBluetoothDialog) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The dialog is shown only when an adapter exists and is off. The flag is cleared
            // either way, so the check runs once.
            if (adapter != null && !adapter.isEnabled()) {
                final IndoorGuideActivity.BluetoothDialog dlg = new IndoorGuideActivity.BluetoothDialog();
                dlg.show(getFragmentManager(), "bluetooth_dialog");
            }

            mShowBluetoothDialog = false;
        }
        if (mLocationManager instanceof KontaktManager) {
            mLocationManager.start();
        }
    }

    /**
     * On first resume no floor is set yet, so the saved floor and region are restored, or floor 0
     * with no region is used.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mCurrentFloor == null) {
            int floorIndex = 0;
            int regionIndex = -1;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
                floorIndex = pref.getInt(PREF_SAVED_FLOOR, 0);
                regionIndex = pref.getInt(PREF_SAVED_REGION, -1);

                // Out-of-range saved values fall back to defaults. For example, a saved floor 5 in
                // a 3-floor guide gives floor 0 and region -1.
                if (floorIndex < 0 || floorIndex >= mGuide.getFloorNumber()) {
                    floorIndex = 0;
                    regionIndex = -1;
                }
            }

            IndoorFloor floor = mGuide.getFloor(floorIndex);
            // A region index beyond the floor's regions is reset to -1; the floor itself is kept.
            if (regionIndex < -1 || regionIndex >= floor.getRegions().length) {
                regionIndex = -1;
            }

            // With no playing region, setFloorInternal picks mLastPlayingRegion for this floor,
            // which restores the saved region.
            mPlayingRegion = -1;
            mLastPlayingRegion[floorIndex] = regionIndex;

            // Marks the start floor as the detected floor at once, so a later manual change has a
            // floor to switch back to.
            mFloorActivator.activate(floor, true);
            setFloorInternal(floor, false);
        }
        if (mLocationManager != null) {
            if (mLocationManager instanceof KontaktManager) {
                showBluetoothDialog();
            } else {
                mLocationManager.start();
            }
        }
        if (mFloorPlanView != null) {
            mFloorPlanView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Guides that use the background location service keep locating while the fragment is
        // paused.
        if (mLocationManager != null && ! mGuide.useBackgroundLocationService()) {
            mLocationManager.stop();
        }
        if (mFloorPlanView != null) {
            mFloorPlanView.onPause();
        }
    }

    /**
     * On first creation no floor is set, so resetFloorView returns early and setFloorInternal adds
     * the floor view later. After a view rebuild the floor is already known and the view is
     * recreated here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());

        resetFloorView(layout);

        // Debug overlay in the top-right corner; setSolveTime writes ranging timing into it.
        if (BaseBeaconManager.sDebugBeacons) {
            mSolveTime = new TextView(getContext());
            mSolveTime.setTextColor(Color.BLACK);
            mSolveTime.setTextSize(18);
            mSolveTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            layout.addView(mSolveTime, lp);
        }

        return layout;
    }

    /**
     * Both route subscriptions update the floor view, so they are disposed before the view
     * reference is dropped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseWayFinding();
        mFloorPlanView = null;
        mSolveTime = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs before onDetach, while mLocationManager is still set.
        if (mLocationManager != null) {
            mLocationManager.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FloorPlanFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Index 0 puts the floor view below the debug label, which was added later.
     */
    private void addFloorView(final FrameLayout layout) {
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        layout.addView((View) mFloorPlanView, 0, lp);
    }

    /**
     * The view is replaced only when the floor's display type changes between list and map. The
     * listener and floor are applied on every call.
     */
    private void resetFloorView(final FrameLayout layout) {
        if (mCurrentFloor == null || layout == null) {
            return;
        }

        if (mCurrentFloor.useListView()) {
            if (mFloorPlanView == null || mFloorPlanView instanceof FloorMapView) {
                if (mFloorPlanView != null) {
                    layout.removeView((View) mFloorPlanView);
                }
                mFloorPlanView = new FloorListView(getContext());
                addFloorView(layout);
            }
        } else {
            if (mFloorPlanView == null || mFloorPlanView instanceof FloorListView) {
                if (mFloorPlanView != null) {
                    layout.removeView((View) mFloorPlanView);
                }
                mFloorPlanView = new FloorMapView(getContext());
                addFloorView(layout);
            }
        }
        mFloorPlanView.setRegionClickListener(mRegionClickListener);
        mFloorPlanView.setFloor(mCurrentFloor);
    }

    /**
     * The tag is forwarded as a string, and only in UWB mode.
     */
    public void setUWBTag(int tag) {
        if (mLocationManager != null && mLocationManager instanceof UWBManager) {
            ((UWBManager) mLocationManager).setTag(String.valueOf(tag));
        }
    }

    public void setNavigationCallback(NavigationCallback callback) {
        this.mNavigationCallback = callback;
    }

    public void invalidateView() {
        if (mFloorPlanView != null) {
            mFloorPlanView.invalidate();
        }
    }

    /**
     * The lock check runs only in game mode for a non-negative index not coming from a beacon. A
     * locked, unfinished region shows a dialog and returns, with no state changed.
     */
    private void activeRegion(int index, boolean showContent, boolean fromBeacon) {
        if (mCurrentFloor == null || index < 0 || fromBeacon || mCallback == null || !mCallback.isGame()) {
        } else {
            final IndoorRegion region = mCurrentFloor.getRegions()[index];
            //locked region that is not completed yet: show the locked region message instead
            if (!region.isCompleted() && region.isLocked()) {
                AlertDialog dlg = new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.future_pin_popup_title)
                        .setMessage(R.string.future_pin_popup_snippet)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
        }

        mPlayingRegion = index;
        // Activating a region forgets remembered regions on all other floors, so returning to
        // another floor does not restore an old region.
        if (index != -1) {
            Arrays.fill(mLastPlayingRegion, -1);
            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = index;
        }

        mCallback.onRegionActivated(index, showContent, fromBeacon);
        if (mFloorPlanView != null) {
            mFloorPlanView.setActiveRegion(index);
        }

        // Persists the new floor and region whenever a region is activated, including -1 for none.
        saveProgress();
    }

    /**
     * Same bookkeeping as activeRegion but without the lock check, callback notification or region
     * activator update.
     */
    public void activateRegionBySlider(int index) {
        if (mGuide == null) {
            return;
        }
        mPlayingRegion = index;
        if (index != -1) {
            Arrays.fill(mLastPlayingRegion, -1);
            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = index;
        }
        mFloorPlanView.setActiveRegion(index);
        saveProgress();
    }

    /**
     * Picks the first region whose activation area contains the point. If none does, it keeps the
     * confirmed region with fromBeacon false, so checkRegion only counts toward it again.
     */
    @Override
    public void setLocation(final double x, final double y) {
        if (mCurrentFloor == null) {
            return;
        }

        final IndoorRegion[] regions = mCurrentFloor.getRegions();
        int regionIndex = mRegionActivator.getCurrent();
        boolean fromBeacon = false;
        for (int i = 0; i < regions.length; i++) {
            if (regions[i].getActivationArea() != null && regions[i].getActivationArea().contains(x, y)) {
                regionIndex = i;
                fromBeacon = true;
                break;
            }
        }
        if (mCallback == null || mFloorPlanView == null) {
            return;
        }
        // Copies into effectively final locals for the lambda, which runs later on the UI thread.
        int fi = regionIndex;
        boolean eventFromBeacon = fromBeacon;
        requireActivity().runOnUiThread(() -> {
            mCurrentPosition = new Point((float) x, (float) y);
            mFloorPlanView.setCurrentPosition(x, y);
            // Region activation is skipped while the host reports that no region or floor may
            // change.
            if (fi >= 0 && mCallback != null && mCallback.canActivateRegionOrFloor()) {
                checkRegion(fi, false, eventFromBeacon);
            }
            if (mNavigationCallback != null) {
                mNavigationCallback.onNewLocation(mCurrentPosition);
            }
        });
    }

    @Override
    public void setSolveTime(final long solveTime) {
        // Updates only when beacon debugging created the label.
        if (BaseBeaconManager.sDebugBeacons && mSolveTime != null) {
            getActivity().runOnUiThread(() -> mSolveTime.setText("5.5   " + solveTime));
        }
    }

    /**
     * Any earlier route is cancelled first. Without an active region or a view no route is
     * requested, and the old route stays on screen.
     */
    public void showWayFinding() {
        releaseWayFinding();
        if (mPlayingRegion < 0 || mFloorPlanView == null) {
            return;
        }

        // The route from the current position to the active region is computed on the computation
        // scheduler and delivered on the main thread.
        mWayFindingDisposable = WayFinding.findWay(
                mGuide,
                mGuide.indexOfFloor(mCurrentFloor),
                mCurrentPosition,
                mCurrentFloor.getRegions()[mPlayingRegion])
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(nodes -> {
                    mFloorPlanView.setWayFinding(Arrays.asList(nodes));
                    if (mNavigationCallback != null) {
                        // With a navigation callback, the navigation stream's updated node lists
                        // replace the drawn route as they arrive.
                        mRouteDisposable = mNavigationCallback.startNav(nodes)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(list -> mFloorPlanView.setWayFinding(list));
                    }
                }, error -> {
                    // On failure the route is cleared, navigation is stopped and the user is told
                    // that no way was found.
                    Log.e(TAG, "way finding failed", error);

                    mFloorPlanView.setWayFinding(null);
                    if (mNavigationCallback != null)
                        mNavigationCallback.stopNav();
                    Toast.makeText(getContext(), R.string.message_no_way_found, Toast.LENGTH_LONG).show();

                });
    }

    /**
     * Safe to call repeatedly; both handles are nulled after disposal.
     */
    private void releaseWayFinding() {
        if (mWayFindingDisposable != null) {
            mWayFindingDisposable.dispose();
            mWayFindingDisposable = null;
        }
        if (mRouteDisposable != null) {
            mRouteDisposable.dispose();
            mRouteDisposable = null;
        }
    }

    /**
     * Returns true only when a switch to another floor has been confirmed and posted to the UI
     * thread. Guides with one floor, or a host that blocks changes, never switch.
     */
    private boolean checkFloor() {
        if (mGuide == null) {
            return false;
        }

        final int floorNum = mGuide.getFloorNumber();
        if (floorNum == 1) {
            return false;
        }

        if (mCallback != null && !mCallback.canActivateRegionOrFloor()) {
            return false;
        }

        // A beacon of the current floor in range confirms the current floor and discards any
        // pending candidate.
        if (mCurrentFloor != null) {
            List<GuideBeacon> beaconList = mCurrentFloor.getActivationBeacons();
            for (GuideBeacon beacon : beaconList) {
                if (BeaconFilter.isBeaconInRange(beacon)) {
                    mFloorActivator.activate(mCurrentFloor, false);
                    return false;
                }
            }
        }

        // Only the first other floor with a beacon in range counts this round. If it is not yet
        // confirmed, the remaining floors are not checked.
        for (int i = 0; i < floorNum; i++) {
            final IndoorFloor floor = mGuide.getFloor(i);
            if (floor == mCurrentFloor) {
                continue;
            }
            List<GuideBeacon> beaconList = floor.getActivationBeacons();
            for (GuideBeacon beacon : beaconList) {
                if (BeaconFilter.isBeaconInRange(beacon) && mCallback != null) {
                    if (mFloorActivator.activate(floor, false)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The new floor's region is shown with content only for map
                                // floors. Proximity floors check their region right away instead
                                // of waiting for the next ranging round.
                                setFloorInternal(floor, !floor.useListView());
                                if (!floor.showUserLocation()) {
                                    checkRegionWithBeacons(getActivity(), true);
                                }
                            }
                        });
                        return true;
                    }

                    return false;
                }
            }
        }

        // No floor beacon in range counts toward null as the detected floor. After enough rounds
        // the detected floor becomes null, and a later switch-back to it does nothing.
        mFloorActivator.activate(null, false);

        return false;
    }

    /**
     * Manual floor change. If it differs from the detected floor, a switch-back is queued for
     * 40000 ms, after setFloorInternal has cleared any earlier one.
     */
    public void setFloor(IndoorFloor floor) {
        if (mCurrentFloor == floor || isRemoving() || isDetached()) {
            return;
        }

        setFloorInternal(floor, false);
        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR && floor != mFloorActivator.getCurrent()) {
            mHandler.sendEmptyMessageDelayed(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY, 40000);
        }
    }

    private void setFloorInternal(IndoorFloor floor, boolean showNewRegion) {
        if (mCurrentFloor == floor || isRemoving() || isDetached()) {
            return;
        }

        // Any floor change cancels a queued switch-back, so only the latest manual change can
        // trigger one.
        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR) {
            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
        }

        if (floor == null) {
            return;
        }
        mCurrentFloor = floor;

        // Floors that do not show a user location work by beacon proximity; mBeacons maps beacon
        // id to beacon for isRegionInRange.
        if (! mCurrentFloor.showUserLocation()) {
            if (mBeacons == null) {
                mBeacons = new SparseArrayCompat<>(mCurrentFloor.getBeacons().size());
            } else {
                mBeacons.clear();
            }
            for (GuideBeacon beacon : mCurrentFloor.getBeacons()) {
                mBeacons.put(beacon.getId(), beacon);
            }
        }

        resetFloorView((FrameLayout) getView());

        if (mLocationManager != null) {
            mLocationManager.setFloor(mCurrentFloor);
        }

        mCallback.onFloorActivated(mCurrentFloor);

        // A region still playing is passed on as is. Otherwise the floor's remembered region is
        // used, or -1.
        int selectedRegion = -1;
        if (mPlayingRegion == -1) {
            int floorIndex = mGuide.indexOfFloor(mCurrentFloor);
            selectedRegion = mLastPlayingRegion[floorIndex];
        }
        activeRegion(selectedRegion, showNewRegion, false);

        // Restarts region detection with the shown region as confirmed, so beacons must confirm a
        // new one from scratch.
        mRegionActivator.reset();
        mRegionActivator.activate(mPlayingRegion, true);
    }

    /**
     * Removes both saved keys so the next fresh start opens on floor 0 with no region.
     */
    public static void clearProgress(Context ctx) {
        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .remove(PREF_SAVED_FLOOR)
                    .remove(PREF_SAVED_REGION)
                    .apply();
        }
    }

    /**
     * The floor is stored as its index in the guide and the region as the playing index, -1
     * meaning none.
     */
    private void saveProgress() {
        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt(PREF_SAVED_FLOOR, mGuide.indexOfFloor(mCurrentFloor))
                    .putInt(PREF_SAVED_REGION, mPlayingRegion)
                    .apply();
        }
    }

    /**
     * Looks for a region whose related beacons are in range and checks it on the UI thread.
     * @param activity  the activity used to run on the UI thread
     * @param activeImmediately whether or not to activate the region immediately
     */
    private void checkRegionWithBeacons(Activity activity, final boolean activeImmediately) {
        // Returns without any region change while the host blocks activation.
        if (mCallback != null && !mCallback.canActivateRegionOrFloor()) {
            Log.i(TAG, "checkRegionWithBeacons, cannot activate region or floor because challenge in progress");
            return;
        }

        // In proximity mode the position becomes the nearest beacon closer than 10. It stays null
        // when no beacon is that close.
        if (!mCurrentFloor.showUserLocation()) {
            mCurrentPosition = null;
            double minDistance = Double.MAX_VALUE;
            for (GuideBeacon beacon : mCurrentFloor.getBeacons()) {
                BeaconFilter filter = BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor());
                double dis = filter.getDistance();
                if (dis < 10 && dis < minDistance) {
                    minDistance = dis;
                    mCurrentPosition = new Point((float) beacon.getPositionX(), (float) beacon.getPositionY());
                }
            }
        }

        final IndoorRegion[] regions = mCurrentFloor.getRegions();
        int regionIndex = mRegionActivator.getCurrent();
        // If the confirmed region is still in range, it is re-checked below, which re-announces
        // it. Otherwise a replacement is sought.
        if (regionIndex < 0 || ! isRegionInRange(regions[regionIndex])) {
            final int pendingIndex = mRegionActivator.getPending();
            // A pending region still in range is preferred, so its confirmation counter keeps
            // advancing. For example, confirmed 2 out of range and pending 4 in range gives
            // checkRegion(4, ...).
            if (pendingIndex >= 0 && regionIndex != pendingIndex && isRegionInRange(regions[pendingIndex])) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkRegion(pendingIndex, activeImmediately, true);
                    }
                });
            } else {
                // Otherwise the first in-range region other than the confirmed and pending ones
                // becomes the new candidate. If none is found, the index stays the confirmed one
                // and nothing is checked.
                int validRegionIndex = regionIndex;
                for (int i = 0; i < regions.length; i++) {
                    if (i == regionIndex || i == pendingIndex) {
                        continue;
                    }
                    if (isRegionInRange(regions[i])) {
                        validRegionIndex = i;
                        break;
                    }
                }

                if (validRegionIndex != mRegionActivator.getCurrent()) {
                    final int ri = validRegionIndex;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkRegion(ri, activeImmediately, true);
                        }
                    });
                }
            }

            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkRegion(mRegionActivator.getCurrent(), activeImmediately, true);
            }
        });
    }

    /**
     * Floor detection runs first; when a switch is posted, region checks are left to that switch.
     */
    @Override
    public void didRangeBeacons() {
        final FragmentActivity activity = getActivity();

        final boolean changeFloor = checkFloor();
        if (changeFloor) {
            return;
        }

        // Region checks from ranging apply only to proximity floors; floors with a user location
        // get regions from setLocation.
        if (activity == null || mCurrentFloor == null || mCurrentFloor.showUserLocation()) {
            return;
        }

        checkRegionWithBeacons(activity, false);
    }

    /**
     * A new region confirmed by the activator is activated, with content shown when the region
     * asks for auto popup. Re-sighting the confirmed region from beacons only posts a
     * RegionActivatedEvent.
     */
    private void checkRegion(int currentIndex, boolean activeImmediately, boolean fromBeacon) {
        Log.i(TAG, "checkRegion, current: " + currentIndex + ", immediate: " + activeImmediately + ", beacon: " + fromBeacon);

        if (
                mRegionActivator.activate(currentIndex, activeImmediately)
                && currentIndex != -1
        ) {
            Log.i(TAG, "activate new region: " + currentIndex);
            activeRegion(currentIndex, mCurrentFloor.getRegions()[currentIndex].autoPopupContent(), true);
        } else if (
                fromBeacon
                && currentIndex != -1
                && currentIndex == mRegionActivator.getCurrent()
        ) {
            Log.i(TAG, "activate current region again with beacon: " + currentIndex);
            EventBus.getInstance().post(new RegionActivatedEvent(currentIndex));
        }
        if (mFloorPlanView != null) {
            mFloorPlanView.invalidate();
        }
    }

    /**
     * True if any related beacon of the region, looked up by id in mBeacons, is in range. A region
     * with no related beacons is never in range.
     */
    private boolean isRegionInRange(final IndoorRegion region) {
        for (int beaconId : region.getRelatedBeacons()) {
            GuideBeacon beacon = mBeacons.get(beaconId);
            if (BeaconFilter.isBeaconInRange(beacon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For test guides or guides without location detection, clicks pass fromBeacon as true, which
     * skips the lock check in activeRegion.
     */
    private RegionClickListener mRegionClickListener = new RegionClickListener() {
        @Override
        public void onRegionClicked(int index) {
            activeRegion(index, true, mGuide.isTest()
                    || mGuide.getLocationDetectionMethod() == LocationDetectionMethod.NONE);
        }
    };

    /**
     * Implemented by the host context; onAttach casts the context to it.
     */
    public interface IndoorGuideCallback {
        IndoorGuide getGuide();
        boolean isGame();
        void onRegionActivated(int index, boolean showContent, boolean fromBeacon);
        void onFloorActivated(IndoorFloor indoorFloor);
        boolean canActivateRegionOrFloor();
    }

    public interface RegionClickListener {
        void onRegionClicked(int index);
    }

    /**
     * Implemented by the list and map floor views, which resetFloorView also adds as Views.
     */
    public interface FloorPlanView {
        void setFloor(IndoorFloor floor);
        void setRegionClickListener(RegionClickListener clickListener);
        void setActiveRegion(int index);
        void setWayFinding(Collection<WayNode> points);
        void setCurrentPosition(double x, double y);
        void invalidate();
        void onResume();
        void onPause();
    }

    public static final int DEFAULT_MAX_PENDING_ACTIVE_SECONDS = 2;
    /**
     * Read when each fragment's fields are set up, so a change affects only fragments created
     * later. The activator counts activate calls, not elapsed time.
     */
    public static int sMaxPendingActiveSeconds = DEFAULT_MAX_PENDING_ACTIVE_SECONDS;

    /** After a manual floor change, switches back to the floor detected by the beacons. */
    static final class DelayedHandler extends Handler {
        static final int MSG_FLOOR_ACTIVATED_MANUALLY = 0;

        /**
         * Weak reference, so a queued message does not keep the fragment reachable.
         */
        private WeakReference<FloorPlanFrag> mFloorMapFrag;

        public DelayedHandler(FloorPlanFrag mapFrag) {
            mFloorMapFrag = new WeakReference<>(mapFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Switches to the floor the beacons detected and shows region content only when
                // the current floor is a map.
                case MSG_FLOOR_ACTIVATED_MANUALLY: {
                    FloorPlanFrag frag = mFloorMapFrag.get();
                    if (frag != null && !frag.isDetached()) {
                        IndoorFloor floor = frag.mFloorActivator.getCurrent();
                        frag.setFloorInternal(floor, frag.mCurrentFloor != null && !frag.mCurrentFloor.useListView());
                    }
                    break;
                }
            }
        }
    };

    /** Struct for activating region and floor. */
    static final class DelayedActivator<T> {

        /**
         * Number of matching calls in a row needed before a pending value becomes current.
         */
        private final int mMaxPendingTime;
        private final T mDefaultValue;

        private T mPending;
        private T mCurrent;
        private int mPendingTime;

        public DelayedActivator(int maxPendingTime, T defaultValue) {
            mMaxPendingTime = maxPendingTime;
            mDefaultValue = defaultValue;
            reset();
        }

        public void reset() {
            mPending = mCurrent = mDefaultValue;
            mPendingTime = 0;
        }

        /**
         * Activates the given value.
         * @param val the given value(region index or a floor).
         * @param immediately whether or not to activate the given value immediately.
         */
        public boolean activate(T val, boolean immediately) {
            //the same as the current one
            if (mCurrent == val || (mCurrent != null && mCurrent.equals(val))) {
                // Re-seeing the current value clears any pending candidate and reports no change.
                mPending = mCurrent = val;
                mPendingTime = 0;
                return false;
            }

            if (immediately) {
                mPending = mCurrent = val;
                mPendingTime = 0;
                return true;
            }

            // A new candidate starts its count at 1. Reference comparison is used, so the same
            // floor object or Integer value restarts nothing.
            if (mPending != val) {
                mPending = val;
                mPendingTime = 1;
                return false;
            }

            // With a maximum of 2, the first call with 5 makes it pending, and the second call
            // with 5 makes it current and returns true.
            ++mPendingTime;
            if (mPendingTime >= mMaxPendingTime) {
                mPending = mCurrent = val;
                mPendingTime = 0;
                return true;
            }

            return false;
        }

        /** Returns the current state. */
        public T getCurrent() {
            return mCurrent;
        }

        /** Returns the pending value. */
        public T getPending() {
            return mPending;
        }
    }

    /**
     * Posted when beacons re-confirm the region that is already active.
     */
    public static final class RegionActivatedEvent {
        public final int index;

        RegionActivatedEvent(int index) {
            this.index = index;
        }
    }
}
