/*
 * Holds one beacon of an indoor floor: its identifiers, its position on the floor, a maximum
 * distance and whether it may activate the floor. fromJson reads one JSON object and passes the
 * values to the constructor. The constructor also derives a fixed proximity class from the maximum
 * distance. The used flag starts false and is changed through setUsed from the Beacon interface.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import com.cynovik.sdk.core.model.BeaconCollection;

import java.io.IOException;

public class GuideBeacon implements BeaconCollection.Beacon {

    private static final String TAG = "GuideBeacon";
    public static final String NAME_ID = "id";
    public static final String NAME_UUID = "uuid";
    public static final String NAME_MAJOR = "major";
    public static final String NAME_MINOR = "minor";
    public static final String NAME_POSITION_X = "x";
    public static final String NAME_POSITION_Y = "y";
    public static final String NAME_MAX = "max";
    public static final String NAME_ACTIVATE_FLOOR = "activate_floor";
    /**
     * Maximum distance fromJson uses when the object has no "max" key; with 5.5 the derived
     * proximity is FAR.
     */
    public static final double DEFAULT_MAX = 5.5;

    private int mId;
    private String mUuid;
    private int mMajor;
    private int mMinor;
    private double mPositionX;
    private double mPositionY;
    private double mMaxDistance;
    private boolean mActivateFloor = false;

    private boolean mUsed = false;
    private BeaconCollection.Proximity mProximity;

    public GuideBeacon(int id, String uuid, int major, int minor, double positionX, double positionY, double max, boolean activateFloor) {
        mId = id;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mPositionX = positionX;
        mPositionY = positionY;
        mMaxDistance = max;

        // Thresholds are inclusive: a max of 1 gives IMMEDIATE, 3 gives NEAR, and 3.1 or the
        // default 5.5 gives FAR. The value is read only here, so later calls to setMaxDistance
        // leave the proximity unchanged.
        if (mMaxDistance <= 1) {
            mProximity = BeaconCollection.Proximity.IMMEDIATE;
        } else if (mMaxDistance <= 3) {
            mProximity = BeaconCollection.Proximity.NEAR;
        } else {
            mProximity = BeaconCollection.Proximity.FAR;
        }

        mActivateFloor = activateFloor;
    }

    /**
     * Consumes exactly one beacon object from the reader, with its keys in any order. Absent keys
     * keep their defaults: 0 for id, major, minor, x and y, null for uuid, DEFAULT_MAX for max and
     * false for activate_floor.
     */
    static GuideBeacon fromJson(JsonReader reader) throws IOException {
        int id = 0, major = 0, minor = 0;
        double x = 0, y = 0, max = DEFAULT_MAX;
        String uuid = null;
        boolean activateFloor = false;

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (NAME_ID.equals(name)) {
                id = reader.nextInt();
            } else if (NAME_MAJOR.equals(name)) {
                major = reader.nextInt();
            } else if (NAME_MINOR.equals(name)) {
                minor = reader.nextInt();
            } else if (NAME_POSITION_X.equals(name)) {
                x = reader.nextDouble();
            } else if (NAME_POSITION_Y.equals(name)) {
                y = reader.nextDouble();
            } else if (NAME_MAX.equals(name)) {
                max = reader.nextDouble();
            } else if (NAME_ACTIVATE_FLOOR.equals(name)) {
                activateFloor = reader.nextBoolean();
            } else if (NAME_UUID.equals(name)) {
                uuid = reader.nextString();
            } else {
                // Unknown keys are logged, and their whole value, including any nested object or
                // array, is skipped so the reader stands at the next key.
                Log.e(TAG, "Skip beacon value for name: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();

        return new GuideBeacon(id, uuid, major, minor, x, y, max, activateFloor);
    }

    @Override
    public void setUsed(boolean used) {
        mUsed = used;
    }

    public boolean isUsed() {
        return mUsed;
    }

    public int getId() {
        return mId;
    }

    public String getUUID() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public void setMajor(int major) {
        mMajor = major;
    }

    public int getMinor() {
        return mMinor;
    }

    public void setMinor(int minor) {
        mMinor = minor;
    }

    public double getPositionX() {
        return mPositionX;
    }

    public void setPositionX(double positionX) {
        mPositionX = positionX;
    }

    public double getPositionY() {
        return mPositionY;
    }

    public void setPositionY(double positionY) {
        mPositionY = positionY;
    }

    public double getMaxDistance() {
        return mMaxDistance;
    }

    /**
     * Changes only the stored distance; getProximity still returns the class derived in the
     * constructor.
     */
    public void setMaxDistance(double distance) {
        mMaxDistance = distance;
    }

    public BeaconCollection.Proximity getProximity() {
        return mProximity;
    }

    public boolean canActivateFloor() {
        return mActivateFloor;
    }
}
