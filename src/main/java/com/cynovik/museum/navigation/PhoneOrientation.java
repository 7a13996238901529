/*
 * Works out a compass heading from the accelerometer and the magnetometer and reports it to a
 * NavigationCallback in degrees. The constructor registers one listener for both sensors at game
 * rate. Each event stores its own sensor's vector and, once both vectors are fresh, computes a
 * rotation matrix and then the orientation. release unregisters the listener.
 */
package com.cynovik.museum.navigation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PhoneOrientation implements OrientationGetter {
    private final SensorManager mSensorManager;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] RM = new float[9];
    private final float[] IM = new float[9];
    private final float[] orientation = new float[3];
    private final SensorEventListener mSensorListener;

    public PhoneOrientation(final Context context, final NavigationCallback navigationCallback) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(final SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mGravity, 0, 3);
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                        break;
                }

                // A zero x component marks a vector as not yet refreshed, so nothing is computed
                // until both sensors have reported since the last heading.
                if (mGeomagnetic[0] == 0 || mGravity[0] == 0) {
                    return;
                }

                if (!SensorManager.getRotationMatrix(RM, IM, mGravity, mGeomagnetic)) {
                    return;
                }

                // Clearing both x components forces a fresh pair of readings before the next
                // heading is reported.
                mGeomagnetic[0] = mGravity[0] = 0;
                SensorManager.getOrientation(RM, orientation);
                // The azimuth in radians is converted to degrees and negated, so π/2 becomes -90.
                navigationCallback.onNewOrientation((float) (-orientation[0] * 360 / (Math.PI * 2)));
            }

            @Override
            public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

            }
        };
        mSensorManager.registerListener(mSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void release() {
        mSensorManager.unregisterListener(mSensorListener);
    }
}
