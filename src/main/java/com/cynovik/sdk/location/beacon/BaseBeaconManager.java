/*
 * Estimates the user's x/y position on a floor from ranged beacons, while subclasses supply the
 * scanning through onStart and onStop. A subclass reports each scan through
 * didRangeBeaconsInRegion. That method feeds every known beacon's BeaconFilter, fills mTmpData
 * with four doubles per floor beacon (position, filtered distance, max distance) and, if the floor
 * shows the user location, runs findLocation. findLocation calls Solver.solve from several start
 * points and keeps the lowest positive cost. A ReentrantLock guards the floor, beacon list,
 * mTmpData and mLocation, and the callback is invoked after the lock is released. setFloor must
 * run before ranging is processed, because mFloor and mTmpData are read without a null check.
 */
package com.cynovik.sdk.location.beacon;

import android.app.Application;
import android.util.Log;

import com.kontakt.sdk.android.common.KontaktSDK;
import com.cynovik.museum.beacon.Solver;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseBeaconManager implements LfyMaster.LocationManager {
    private static final String TAG = BaseBeaconManager.class.getName();
    private static final int RANDOM_INITIAL_POINTS = 4;

    public static boolean sDebugBeacons = false;

    private final Lock mLock = new ReentrantLock();
    /**
     * Holds x, y and the solver's cost. trySolve also uses it as the solver's in/out buffer.
     */
    private double[] mLocation = new double[] {0, 0, 0};
    private LocationCallback mCallback;
    private Random mRandom;
    private boolean mStarted;
    private BeaconCollection mFloor;
    private List<? extends BeaconCollection.Beacon> mAllBeacons;
    /**
     * Laid out as four doubles per floor beacon: x, y, filtered distance, max distance. Its size
     * is set in setFloor.
     */
    private double[] mTmpData;

    protected abstract void onStart();

    protected abstract void onStop();

    protected void onDestroy() {

    }

    public BaseBeaconManager(LocationCallback callback) {
        mCallback = callback;
        mRandom = new Random(System.currentTimeMillis());
    }

    public static void init(Application application) {
        KontaktSDK.initialize(application);
    }

    @Override
    public void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons) {
        mLock.lock();
        mAllBeacons = beacons;
        mLock.unlock();
    }

    @Override
    public void setFloor(BeaconCollection floor) {
        mLock.lock();
        try {
            mFloor = floor;
            // Resizing to four slots per beacon keeps the indices in didRangeBeaconsInRegion and
            // findLocation inside the array. Resetting the location to 0 also turns off the
            // movement limit in findLocation for the next fix.
            mTmpData = new double[floor.getBeacons().size() * 4];
            mLocation[2] = 0;
            mLocation[1] = 0;
            mLocation[0] = 0;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void start() {
        // The started flag makes repeated start and stop calls no-ops, so onStart and onStop run
        // once per transition.
        if (!mStarted) {
            mStarted = true;
            onStart();
        }
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    @Override
    public void stop() {
        if (mStarted) {
            mStarted = false;
            onStop();
            // Filters are cleared on stop, so distances after the next start do not mix with old
            // readings.
            BeaconFilter.clearFilters();
        }
    }

    /**
     * Feeds the filter for this major/minor pair with the matching scanned beacon, or with null
     * when the beacon was not seen this scan.
     */
    private BeaconFilter addBeaconData(BeaconCollection.Beacon beacon, Collection<CynovikBeacon> beacons) {
        BeaconFilter beaconFilter = BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor());

        boolean found = false;
        for (CynovikBeacon cynovikBeacon : beacons) {
            if (beacon.getMajor() == cynovikBeacon.getMajor() && beacon.getMinor() == cynovikBeacon.getMinor()) {
                beaconFilter.addBeaconData(cynovikBeacon);
                found = true;
                break;
            }
        }

        if (!found) {
            beaconFilter.addBeaconData(null);
        }

        return beaconFilter;
    }

    protected void didRangeBeaconsInRegion(Collection<CynovikBeacon> beacons) {
        if (!mStarted) {
            return;
        }

        mLock.lock();
        boolean showUserLocation;
        long startTime = 0;
        try {
            int cur = 0;
            for (BeaconCollection.Beacon beacon : mFloor.getBeacons()) {
                BeaconFilter beaconFilter = addBeaconData(beacon, beacons);

                mTmpData[cur++] = beacon.getPositionX();
                mTmpData[cur++] = beacon.getPositionY();
                mTmpData[cur++] = beaconFilter.getDistance();
                mTmpData[cur++] = beacon.getMaxDistance();
                // A beacon counts as used only when its filtered distance is below its max
                // distance.
                beacon.setUsed(mTmpData[cur - 2] < mTmpData[cur - 1]);
            }

            // Beacons not on this floor still get their filters fed, so their readings are current
            // if the floor changes.
            if (mAllBeacons != null) {
                for(BeaconCollection.Beacon beacon : mAllBeacons) {
                    boolean found = false;
                    for (BeaconCollection.Beacon floorBeacon : mFloor.getBeacons()) {
                        if (beacon.getMajor() == floorBeacon.getMajor() && beacon.getMinor() == floorBeacon.getMinor()) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        addBeaconData(beacon, beacons);
                    }
                }
            }

            showUserLocation = mFloor.showUserLocation();
            if (showUserLocation) {
                startTime = System.currentTimeMillis();
                findLocation();
            }
        } finally {
            mLock.unlock();
        }

        // The callback runs outside the lock, so callback code never blocks or re-enters while the
        // lock is held.
        if (showUserLocation) {
            mCallback.setLocation(mLocation[0], mLocation[1]);
            mCallback.setSolveTime(System.currentTimeMillis() - startTime);
            mCallback.didRangeBeacons();
        } else {
            mCallback.didRangeBeacons();
        }
    }

    /**
     * Tries up to ten start points: the last location, the four floor corners, one near the
     * closest beacon in range, and four random points. If no attempt gives a positive cost, the
     * previous location is restored.
     */
    private void findLocation() {
        double[] oldLocation = new double[] {mLocation[0], mLocation[1]};
        // global solving
        double[] result = new double[] { 0, 0, Double.MAX_VALUE};
        trySolve(result, mLocation[0], mLocation[1]);
        trySolve(result, 0, 0);
        trySolve(result,0, mFloor.getHeight());
        trySolve(result,mFloor.getWidth(), 0);
        trySolve(result,mFloor.getWidth(), mFloor.getHeight());

        // start near the closest beacon in range
        int tmpIdx = 0;
        // Index 0 is the default, so the first beacon is used as the seed when no beacon is in
        // range.
        for (int i = 4; i < mTmpData.length; i += 4) {
            if (mTmpData[i + 2] < mTmpData[i + 3] && mTmpData[i + 2] < mTmpData[tmpIdx + 2]) {
                tmpIdx = i;
            }
        }

        if (mTmpData.length > 0) {
            // The jitter is nextDouble()/5 - 0.1, which lies in [-0.1, 0.1) on each axis.
            trySolve(result, mTmpData[tmpIdx] + mRandom.nextDouble() / 5.0d - 0.1d, mTmpData[tmpIdx + 1] + mRandom.nextDouble() / 5.0d - 0.1d);
        }

        // random solving
        for (int i = 0; i < RANDOM_INITIAL_POINTS; i++) {
            trySolve(result, mFloor.getWidth() * mRandom.nextDouble(), mFloor.getHeight() * mRandom.nextDouble());
        }

        // MAX_VALUE means no trySolve improved on the initial result.
        if (result[2] > 0 && result[2] != Double.MAX_VALUE) {
            System.arraycopy(result, 0, mLocation, 0, 3);

            // limit movement to one unit per update
            double dis = square(mLocation[0] - oldLocation[0]) + square(mLocation[1] - oldLocation[1]);
            // A squared step over 1 is scaled to unit length. For example, from (2,2) to (5,6) the
            // squared step is 25 and the length is 5, giving (2.6, 2.8). The limit is skipped
            // while either old coordinate is 0.
            if (oldLocation[0] != 0 && oldLocation[1] != 0 && dis > 1) {
                dis = Math.sqrt(dis);
                mLocation[0] = oldLocation[0] + (mLocation[0] - oldLocation[0]) / dis;
                mLocation[1] = oldLocation[1] + (mLocation[1] - oldLocation[1]) / dis;
            }
        } else {
            // trySolve overwrote mLocation, so the old position must be written back.
            mLocation[0] = oldLocation[0];
            mLocation[1] = oldLocation[1];
        }
    }

    /**
     * Seeds mLocation with (x, y), lets Solver.solve refine it in place, and copies x, y and cost
     * into result when the cost is positive and lower than the best so far.
     */
    private void trySolve(double[] result, double x, double y) {
        mLocation[0] = x;
        mLocation[1] = y;
        try {
            Solver.solve(mTmpData, mLocation);
            if (mLocation[2] > 0 && mLocation[2] < result[2]) {
                if (sDebugBeacons) {
                    Log.i(TAG, String.format(Locale.US, "find better result with x: %.2f, y: %.2f, cost: %.2f", x, y, mLocation[2]));
                }
                System.arraycopy(mLocation, 0, result, 0, 3);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "solve failed", e);
        }
    }

    private static double square(double x) {
        return x * x;
    }

    public interface LocationCallback {
        void setSolveTime(long solveTime);
        void setLocation(double x, double y);
        void didRangeBeacons();
    }

}
