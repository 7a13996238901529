package com.cynovik.museum.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Zoom and pan of a FloorMapView, in the manner of a photo view attacher: pinch and double tap
 * scale between the min and max scales, a drag pans, and a single tap on the image is reported
 * as fractions (0..1) of the displayed image. The resulting matrix is handed to the view, which
 * draws its floor image (already fitted to the view by its drawable bounds) through it.
 */
public class FloorMapAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnDragListener {
        void onDrag(View view, float dx, float dy);
    }

    public interface OnTouchListener {
        void onTouchEvent(MotionEvent event);
    }

    private FloorMapView mView;
    private final Matrix mMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mZoomable = true;
    private float mMinScale = 1f;
    private float mMidScale = 1.75f;
    private float mMaxScale = 3f;
    private OnPhotoTapListener mPhotoTapListener;
    private OnDragListener mDragListener;
    private OnTouchListener mTouchListener;

    public FloorMapAttacher(FloorMapView view) {
        mView = view;
        view.setOnTouchListener(this);
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(mView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mZoomable) {
                    return false;
                }
                // Cycles min -> mid -> max -> min around the tapped point.
                float scale = getScale();
                float target = scale < mMidScale ? mMidScale : scale < mMaxScale ? mMaxScale : mMinScale;
                mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mZoomable) {
                    return false;
                }
                mMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                if (mDragListener != null) {
                    mDragListener.onDrag(mView, -distanceX, -distanceY);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(mMinScale, Math.min(mMaxScale, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mTouchListener != null) {
            mTouchListener.onTouchEvent(event);
        }
        if (mZoomable) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        if (!zoomable) {
            update();
        }
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    /** The floor image's bounds on screen after zoom and pan; null before it has an image. */
    public RectF getDisplayRect() {
        Rect bounds = mView != null ? mView.getDrawableBounds() : null;
        if (bounds == null) {
            return null;
        }
        mDisplayRect.set(bounds);
        mMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /** Pans so that this point of the unzoomed view comes to the middle, as far as the bounds allow. */
    public void setCenter(float x, float y) {
        float[] point = {x, y};
        mMatrix.mapPoints(point);
        mMatrix.postTranslate(mView.getWidth() / 2f - point[0], mView.getHeight() / 2f - point[1]);
        apply();
    }

    public float getMinScale() {
        return mMinScale;
    }

    public void setScales(float min, float mid, float max) {
        mMinScale = min;
        mMidScale = mid;
        mMaxScale = max;
    }

    /** Back to the minimum scale, centred. */
    public void update() {
        mMatrix.reset();
        if (mView != null) {
            mMatrix.postScale(mMinScale, mMinScale, mView.getWidth() / 2f, mView.getHeight() / 2f);
            apply();
        }
    }

    public void cleanup() {
        if (mView != null) {
            mView.setOnTouchListener(null);
        }
        mPhotoTapListener = null;
        mDragListener = null;
        mTouchListener = null;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Keeps the image on screen (centred where it is smaller than the view) and hands the matrix over. */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            mMatrix.postTranslate(correction(rect.left, rect.right, mView.getWidth()),
                    correction(rect.top, rect.bottom, mView.getHeight()));
        }
        mView.setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
