/*
 * Points two compass views north using the accelerometer and the magnetometer. The small compass
 * is a view in the activity layout, located by an id that comes from the arguments or from XML
 * attributes. The big compass is this fragment's own view, hidden until the small one is clicked.
 * Sensors are looked up in onAttach and listened to between onResume and onPause. Each time both
 * readings are fresh, the azimuth is computed and sent to both views, which animate their arrows
 * toward it.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;

/**
 * This is the Fragment that shows a compass on the screen. Clicking the small compass shows a
 * big compass; clicking the big compass hides it again.
 */
public class CompassFrag extends Fragment implements SensorEventListener
{
    private static final String TAG = "CompassFrag";

    private SensorManager mSensorManager;

    /**
     * Resource id of the small compass view. A value of 0 means no small compass is wired up.
     */
    private int mSmallCompass;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Latest readings from each sensor. Element 0 is reset to zero after every matrix computation,
     * so a new heading is computed only once both sensors have reported again. A reading whose x
     * value is exactly 0 counts as not yet received.
     */
    private float[] mGravity = new float[3];

    private float[] mGeomagnetic = new float[3];

    /**
     * Both are 3x3 row-major arrays, filled by getRotationMatrix as its rotation and inclination
     * matrices.
     */
    private float[] RM = new float[9];
    private float[] IM = new float[9];

    /**
     * Filled by getOrientation with azimuth, pitch and roll, in radians.
     */
    private float[] orientation = new float[3];

    /**
     * Small compass found in the activity layout. It is not owned by this fragment and is cleared
     * in onDetach.
     */
    private Compass mComassView;

    /**
     * Big compass, which is this fragment's root view. It is null after onDestroyView, and the
     * sensor callback checks for that.
     */
    private Compass mBigCompass;

    /**
     * Create a instance of CompassFrag.
     * @param smallCompassId id of the view which represents a small compass
     */
    public static CompassFrag newInstance(int smallCompassId)
    {
        // The id is stored in the arguments and read back in onCreate.
        CompassFrag fragment = new CompassFrag();
        Bundle args = new Bundle();
        args.putInt("id", smallCompassId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSmallCompass = getArguments().getInt("id");
        }
    }

    /**
     * Runs when the fragment is declared in XML and before onCreate. onCreate overwrites the id
     * only if arguments exist.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.CompassFrag);
        // Reads the first attribute of the CompassFrag styleable as a resource id, defaulting to
        // 0.
        mSmallCompass = a.getResourceId(0,0);
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false selects the large drawables and the "hide compass" description.
        mBigCompass = new Compass(getActivity(), false);
        FrameLayout.LayoutParams compassLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        compassLP.gravity = Gravity.CENTER;
        mBigCompass.setVisibility(View.GONE);
        mBigCompass.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mBigCompass.setVisibility(View.GONE);
            }
        });
        return mBigCompass;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // By now the activity layout exists, so findViewById can succeed, and onAttach has already
        // looked up the sensors. Without both sensors the small compass is made invisible, keeping
        // its space, and gets no click listener.
        if (mSmallCompass != 0) {
            mComassView = getActivity().findViewById(mSmallCompass);
            if (mAccelerometer == null || mMagnetometer == null) {
                mComassView.setVisibility(View.INVISIBLE);
            } else {
                mComassView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mBigCompass != null) {
                            mBigCompass.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mBigCompass = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // getDefaultSensor returns null when the device lacks that sensor. Both fields must be
        // non-null for listeners to be registered.
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mComassView = null;
        mSensorManager.unregisterListener(this);
        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Updates stop while the fragment is not resumed. onResume registers both sensors again at
        // UI rate.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mAccelerometer != null && mMagnetometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values, the x, y and z axes, are kept.
            System.arraycopy(event.values, 0, mGravity, 0, 3);

        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
        }

        if (mGravity[0] != 0 && mGeomagnetic[0] != 0) {
            // getRotationMatrix returns false when it cannot build a matrix, for example during
            // free fall. The readings are still reset, so two fresh readings are needed before the
            // next try.
            boolean success = SensorManager.getRotationMatrix(RM, IM, mGravity, mGeomagnetic);
            mGravity[0] = mGeomagnetic[0] = 0;
            if (success) {
                SensorManager.getOrientation(RM, orientation);
                // azimuth in degrees, negated so the arrow points north
                float a = (float) (-orientation[0] * 360 / (2 * Math.PI));
                if (mComassView != null) {
                    mComassView.setDegree(a);
                }

                if (mBigCompass != null) {
                    mBigCompass.setDegree(a);
                }

            }

        }
    }

    /**
     * The compass view which is drawn by two {@link android.graphics.drawable.Drawable}.
     */
    public static class Compass extends View
    {
        /**
         * Angle currently drawn, kept in the range -180 to 180.
         */
        private float mDegree;
        /**
         * Rotation still to be animated toward the latest target.
         */
        private float mGapDegree;
        private Drawable mArrow;
        private Drawable mBase;
        /**
         * Tracked from the attach and detach callbacks so setDegree knows whether animation can
         * run.
         */
        private boolean mAttached;

        public Compass(Context context, boolean small)
        {
            super(context);
            init(small);
        }

        /**
         * Views built from XML always use the small drawables.
         */
        public Compass(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init(true);
        }


        private void init(boolean small)
        {
            mDegree = 0;
            mArrow = getResources().getDrawable(small ? R.drawable.compass_arrow_small : R.drawable.compass_arrow);
            mBase = getResources().getDrawable(small ? R.drawable.compass_base_small_white: R.drawable.compass_base);
            setContentDescription(getContext().getString(small ? R.string.btn_compass : R.string.btn_hide_compass));
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            mAttached = true;
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            mAttached = false;
        }

        /**
         * While the view is attached and visible, only the gap is set and onDraw animates through
         * it; otherwise the angle jumps straight to the target. The 5-degree dead band is checked
         * before wrapping. For example, mDegree 170 with target -170 gives a gap of -340, which
         * wraps to +20, so the arrow turns 20 degrees through 180. A gap of 357 wraps to -3 and is
         * not dropped.
         */
        void setDegree(float degree)
        {
            if (mAttached && getVisibility() == VISIBLE) {
                mGapDegree = degree - mDegree;
                if (mGapDegree < 5 && mGapDegree > -5) {
                    mGapDegree = 0;
                }
                if (mGapDegree > 180) {
                    mGapDegree = mGapDegree - 360;
                } else if (mGapDegree < -180) {
                    mGapDegree = mGapDegree + 360;
                }

                if (mGapDegree != 0) {
                    invalidate();
                }
            } else {
                mDegree = degree;
                mGapDegree = 0;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // The drawables are placed in the largest centred square. Example: w=300 and h=200
            // give left=50, top=0, size=200, so the bounds are (50,0,250,200). Both drawables
            // share these bounds, so the arrow turns about the base's centre.
            int left = 0, top = 0;
            if (w > h) {
                left = (w - h) / 2;
            }
            if (w <= h) {
                top = (h - w) / 2;
            }
            int size = Math.min(w, h);
            mBase.setBounds(left, top, left + size, top + size);
            mArrow.setBounds(left, top, left + size, top + size);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            mBase.draw(canvas);
            canvas.save();
            // Each frame moves the arrow by at most 5 degrees, so a gap of 12 is drawn as steps of
            // 5, 5 and 2. mDegree is wrapped back into -180 to 180 after each step.
            float degreeGap = mGapDegree;
            // turn the arrow by at most 5 degrees per frame towards the target
            if (degreeGap != 0) {
                if (degreeGap > 0) {
                    mDegree += degreeGap > 5 ? 5 : degreeGap;
                    mGapDegree -= Math.min(5, degreeGap);
                } else {
                    mDegree -= degreeGap < -5 ? 5 : -degreeGap;
                    mGapDegree -= Math.max(-5, degreeGap);
                }
                if (mDegree > 180) {
                    mDegree = mDegree - 360;
                } else if (mDegree < -180) {
                    mDegree = mDegree + 360;
                }
            }
            // The rotation is about the centre of the measured view, which matches the centred
            // square set in onSizeChanged.
            canvas.rotate(mDegree, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            mArrow.draw(canvas);
            canvas.restore();

            // The view keeps scheduling redraws until the gap is used up.
            if (mGapDegree != 0) {
                invalidate();
            }
        }
    }
}
