/*
 * Smooths distance readings per beacon, keyed by major and minor in a static registry, so one
 * noisy sample cannot flip whether a beacon counts as in range. Each reading passed to
 * addBeaconData is judged against the current smoothed distance. Close readings enter a window of
 * recent good readings, and the window's mean becomes the distance; far readings collect as
 * outliers. When outliers outnumber sMaxBadData, the window is rebuilt around their median, so the
 * estimate can follow a real jump. isBeaconInRange reads either the latest proximity or the
 * smoothed distance, depending on the global setting.
 */
package com.cynovik.sdk.location.beacon;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

public class BeaconFilter {
    private final int mMajor;
    private final int mMinor;
    /**
     * Orders readings by creation time, so poll removes the oldest and the queue acts as a sliding
     * window.
     */
    private PriorityQueue<BeaconData> mGoodData = new PriorityQueue<>(1, new Comparator<BeaconData>() {
        @Override
        public int compare(BeaconData lhs, BeaconData rhs) {
            long subtract = lhs.time - rhs.time;
            if (subtract > 0)
                return 1;
            else if (subtract == 0)
                return 0;
            else return -1;
        }
    });
    /**
     * Holds consecutive readings rejected since the last accepted one; it is emptied whenever a
     * reading is accepted.
     */
    private ArrayList<BeaconData> mBadData = new ArrayList<>(10);
    /**
     * Null until the first reading, which makes that first reading always count as good.
     */
    private Double mDistance;
    private BeaconCollection.Proximity mProximity;

    /**
     * Shared by all callers; clearFilters drops every window, so the next reading for any beacon
     * starts from scratch.
     */
    private static LongSparseArray<BeaconFilter> sBeacons = new LongSparseArray<>(30);
    /**
     * Public and read on every insert, so changing either value affects all filters from their
     * next reading onward.
     */
    public static int sRecentGoodData = BeaconFilter.DEFAULT_RECENT_NUMBER;
    public static int sMaxBadData = BeaconFilter.DEFAULT_MAX_BAD_DATA;

    public static final int DEFAULT_RECENT_NUMBER = 1;
    public static final int DEFAULT_MAX_BAD_DATA = 0;
    private static final double BAD_DATA_THREHOLD = 5;
    private static final String TAG = "BeaconFilter";

    public static BeaconFilter getFilter(int major, int minor) {
        long key = getKey(major, minor);

        BeaconFilter bf = sBeacons.get(key);
        if (bf == null) {
            bf = new BeaconFilter(major, minor);
            sBeacons.put(key, bf);
        }
        return bf;
    }

    public static void clearFilters() {
        sBeacons.clear();
    }

    public static boolean isBeaconInRange(final BeaconCollection.Beacon b) {
        BeaconFilter bf = getFilter(b.getMajor(), b.getMinor());
        if (LfyMaster.getInstance().useBeaconProximity())
        {
            // With no reading recorded for this beacon, it is never in range under proximity mode.
            if (bf.getProximity() == null)
                return false;
            else
                return bf.getProximity().ordinal() <= b.getProximity().ordinal();
        }
        else
        {
            // With no reading yet, getDistance returns 10000, which is in range only if the limit
            // is at least that.
            return bf.getDistance() <= b.getMaxDistance();
        }
    }

    private BeaconFilter(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    private boolean isGoodData(BeaconData d) {
        // Example with the threshold of 5: if the current distance is 2.0, a reading of 6.5
        // differs by 4.5 and is good, while 7.5 differs by 5.5 and is bad.
        return mDistance == null || Math.abs(d.distance - mDistance) < BAD_DATA_THREHOLD;
    }

    private double calcDistance(Collection<BeaconData> data) {
        double totalDistance = 0;
        // Returns the mean of the window; every caller passes mGoodData right after filling it, so
        // the divisor is never zero.
        for (BeaconData bd : mGoodData) {
            totalDistance += bd.distance;
        }
        return totalDistance / data.size();
    }

    private void addGoodData(BeaconData data) {
        if (mGoodData.size() < sRecentGoodData) {
            mGoodData.add(data);
        } else {
            // When the window is full, the oldest reading is evicted before adding, so with the
            // default size of 1 the distance is simply the latest good reading.
            mGoodData.poll();
            mGoodData.add(data);
        }

        mDistance = calcDistance(mGoodData);
    }

    public void addBeaconData(CynovikBeacon beacon) {
        BeaconData data = new BeaconData();
        if (beacon != null) {
            data.rssi = beacon.getRssi();
            data.distance = beacon.getDistance();
            data.txPower = beacon.getTxPower();
            if (BaseBeaconManager.sDebugBeacons)
                Log.i(TAG, String.format("add beacon data, major: %d, minor: %d, rssi: %d, aveRssi: %.2f, txPower: %d, distance: %.2f",
                        beacon.getMajor(), beacon.getMinor(), beacon.getRssi(), beacon.getAverageRssi(), beacon.getTxPower(), beacon.getDistance()));
        } else {
            // A missing beacon is recorded as a very distant, weak reading, so it lands in the bad
            // list unless the estimate is already near 10000.
            data.rssi = -100;
            data.distance = 10000;
            data.txPower = -100;
        }
        addDataInternal(data);
        // Proximity is taken straight from the latest report without filtering; an absent beacon
        // gives UNKNOWN.
        mProximity = beacon != null ? beacon.getProximity() : BeaconCollection.Proximity.UNKNOWN;
    }

    private void addDataInternal(BeaconData data) {
        if (isGoodData(data)) {
            addGoodData(data);
            // Any accepted reading breaks the run of outliers.
            mBadData.clear();
            if (BaseBeaconManager.sDebugBeacons)
                Log.i(TAG, String.format("add good beacon data %s to %s, data now: %s", data.distance, this, mGoodData.toString()));
        } else {
            mBadData.add(data);
            if (BaseBeaconManager.sDebugBeacons)
                Log.i(TAG, String.format("add bad beacon data %s to %s, data now: %s", data.distance, this, mBadData.toString()));
            // With the default sMaxBadData of 0, a single outlier already triggers a rebuild.
            if (mBadData.size() > sMaxBadData) {
                mGoodData.clear();

                Collections.sort(mBadData);
                // If sMaxBadData has not changed during the run, the list holds sMaxBadData + 1
                // items and this index is the middle one. Example with sMaxBadData 2 and outliers
                // 9, 20, 10: sorted they are 9, 10, 20, so the median is 10. Then 9 and 10 are
                // kept, 20 is dropped, and the distance becomes 9.5.
                double median = mBadData.get(sMaxBadData / 2).distance;
                for (BeaconData bd : mBadData) {
                    if (Math.abs(bd.distance - median) < BAD_DATA_THREHOLD)
                        mGoodData.add(bd);
                }
                mBadData.clear();

                mDistance = calcDistance(mGoodData);
            }
        }
    }

    /**
     * Represents one reading. The time is stamped at construction and drives the window order,
     * while compareTo orders by distance for the median sort.
     */
    static class BeaconData implements Comparable<BeaconData> {
        int rssi;
        double distance;
        int txPower;
        long time;

        public BeaconData() {
            super();
            time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return String.format("%.2f", distance);
        }

        @Override
        public int compareTo(BeaconData another) {
            double d = distance - another.distance;
            // Distances within 0.000001 of each other compare as equal.
            if (d > -0.000001 && d < 0.000001)
                return 0;
            else
                return d > 0 ? 1 : -1;
        }
    }

    public double getDistance() {
        return mDistance == null ? 10000 : mDistance;
    }

    public BeaconCollection.Proximity getProximity() {
        return mProximity;
    }

    @Override
    public String toString() {
        return "BeaconFilter(major=" + mMajor + ", minor=" + mMinor +
                ", distance=" + mDistance + ", proximity=" + mProximity + ")";
    }

    private static long getKey(int major, int minor) {
        // Example: major 3, minor 42 gives 300042; keys stay distinct for minors below 100000.
        return major * 100000L + minor;
    }
}
