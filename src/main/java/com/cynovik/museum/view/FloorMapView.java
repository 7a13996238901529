/*
 * Draws an indoor floor plan image with its regions, a way-finding route, optional beacon debug
 * markers and a pulsing location dot, and turns taps into region clicks. Floor positions in floor
 * units become view pixels through per-unit scales and an origin offset computed in onLayout.
 * onDraw then applies the image matrix and translates to that origin. Touches arrive through
 * FloorMapAttacher: a down event highlights the region under the finger, a tap is resolved by
 * findPressedRegion into a region index for clickRegion, and a drag or release clears the
 * highlight. An ExploreByTouchHelper subclass exposes each region as a virtual view whose id
 * equals its index in mRegionViews. setFloor is expected to run before the first layout and draw,
 * because both read the floor, its image and the region array.
 */
package com.cynovik.museum.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.cynovik.guide.BuildConfig;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.sromku.polygon.Point;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class FloorMapView extends View implements FloorMapAttacher.OnPhotoTapListener, FloorMapAttacher.OnDragListener, FloorPlanFrag.FloorPlanView {

    private IndoorFloor mFloor;
    /**
     * Pixel position of the floor origin inside the fitted image, before the image matrix is
     * applied; set in onLayout from the drawable bounds plus the floor's left and top offsets.
     */
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Pixels per floor unit on each axis, derived in onLayout from the fitted image size divided
     * by the floor size including its offsets.
     */
    private float mWidthPPM;
    private float mHeightPPM;
    /**
     * Current user position in floor units; the initial -1 makes isLocationAvailable fail until
     * setCurrentPosition is called.
     */
    private float mCurrentX = -1;
    private float mCurrentY = -1;
    private RegionView mPressedRegion;
    private Drawable mFloorMap;
    private RegionView[] mRegionViews;
    private ValueAnimator mLocationDotAnimator;
    /**
     * Radius of the location and target dots, driven by mLocationDotAnimator between 10 and 15.
     */
    private float mLocationDotRadius = 10;
    private Paint mPaint;
    private Collection<WayNode> mWayFinding;
    /**
     * Reused for every route segment; it is reset and rebuilt on each draw, so it holds no state
     * between frames.
     */
    private Path mWayFindingPath = new Path();
    private Paint mDistancePaint;
    /**
     * Extra transform for pan and zoom, applied first in onDraw and also used to map region areas
     * to accessibility bounds.
     */
    private Matrix mImageMatrix = new Matrix();
    private FloorMapAttacher mMapAttacher;
    private CustomViewTouchHelper mTouchHelper;
    private FloorPlanFrag.RegionClickListener mRegionClickListener;
    /**
     * Forces scales to be set on the first layout even when the minimum scale already equals 1.
     */
    private boolean mFirstLayout = true;
    /**
     * Cleared while the user is touching or the view is paused, and set back by mAutoPanRunnable,
     * so the map only follows the location after a quiet period.
     */
    private volatile boolean mShouldAutoPan = true;
    private Runnable mAutoPanRunnable = () -> {
        mShouldAutoPan = true;
        panToLocation();
    };

    public FloorMapView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void setRegionClickListener(FloorPlanFrag.RegionClickListener listener) {
        mRegionClickListener = listener;
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        mFloor = floor;
        // Loads the floor image from disk on the calling thread; onLayout and onDraw use this
        // drawable for sizing and drawing.
        mFloorMap = BitmapDrawable.createFromPath(floor.getFloorImageFile().getAbsolutePath());
        // requestLayout makes onLayout recompute the scales and region areas for the new floor,
        // and invalidateRoot makes the accessibility helper re-query its virtual views.
        initRegions();
        requestLayout();
        mTouchHelper.invalidateRoot();
    }

    /**
     * Builds one RegionView per model region at the same index, so region ids, listener ids and
     * virtual view ids all match; each RegionView decodes its bitmaps here.
     */
    private void initRegions() {
        IndoorRegion[] modelRegions = mFloor.getRegions();
        mRegionViews = new RegionView[modelRegions.length];
        for (int i = 0; i < modelRegions.length; i++) {
            mRegionViews[i] = new RegionView(modelRegions[i]);
        }
    }

    @Override
    public void setCurrentPosition(double x, double y) {
        mCurrentX = (float) x;
        mCurrentY = (float) y;
        // Trigger onUpdate listener of animation, so the radius is initialized
        mLocationDotAnimator.end();
        mLocationDotAnimator.start();

        // Auto-pan is skipped while mShouldAutoPan is false, which lets a user pan manually
        // without the map jumping back.
        if (mShouldAutoPan) {
            panToLocation();
        }
    }

    /**
     * Converts the position to view pixels before centering; for example with mOffsetX 100,
     * mWidthPPM 20 and mCurrentX 5 the center x is 100 + 5 * 20 = 200.
     */
    private void panToLocation() {
        if (isLocationAvailable()) {
            mMapAttacher.setCenter(mOffsetX + mCurrentX * mWidthPPM, mOffsetY + mCurrentY * mHeightPPM);
        }
    }

    @Override
    public void setActiveRegion(int region) {
        // Out-of-range ids are ignored and leave the current active region unchanged.
        if (region < 0 || region >= mFloor.getRegions().length) {
            return;
        }

        // Marks exactly the requested region active and all others inactive.
        for (int i = 0; i < mRegionViews.length; i++) {
            mRegionViews[i].setActive(region == i);
        }

        invalidate();
    }

    @Override
    public void setWayFinding(Collection<WayNode> path) {
        mWayFinding = path;
        invalidate();
    }

    @Override
    public void onPause() {
        mShouldAutoPan = false;
        removeCallbacks(mAutoPanRunnable);
    }

    @Override
    public void onResume() {
        resetAutoPan();
    }

    /**
     * Each call removes the pending runnable before posting a new one, so repeated touches restart
     * the 15 second timer instead of queuing several pans.
     */
    private void resetAutoPan() {
        mShouldAutoPan = false;
        removeCallbacks(mAutoPanRunnable);
        postDelayed(mAutoPanRunnable, 15 * 1000);
    }

    private void init(Context context) {
        mTouchHelper = new CustomViewTouchHelper(this);
        ViewCompat.setAccessibilityDelegate(this, mTouchHelper);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(3);

        mDistancePaint = new Paint();
        mDistancePaint.setTextSize(17);
        mDistancePaint.setTextAlign(Paint.Align.CENTER);

        mMapAttacher = new FloorMapAttacher(this);
        // Zoom is enabled only when the build configuration allows it.
        mMapAttacher.setZoomable(BuildConfig.ENABLE_ZOOM_FLOOR_MAP);
        mMapAttacher.setOnPhotoTapListener(this);
        mMapAttacher.setOnDragListener(this);
        mMapAttacher.setOnTouchListener(new FloorMapAttacher.OnTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                // On a down event the touch is turned into a fraction of the displayed image; for
                // example with bounds left 100 and width 400, x 300 gives 0.5. findPressedRegion
                // maps that fraction back into floor units.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    RectF bounds = mMapAttacher.getDisplayRect();
                    if (bounds == null) {
                        return;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    if (bounds.contains(x, y)) {
                        x -= bounds.left;
                        x /= bounds.width();
                        y -= bounds.top;
                        y /= bounds.height();
                        int regionId = findPressedRegion(x, y);
                        // The view is redrawn only when the highlighted region actually changes.
                        if (regionId == -1 && mPressedRegion != null) {
                            mPressedRegion = null;
                            invalidate();
                        } else if (regionId != -1 && mRegionViews[regionId] != mPressedRegion) {
                            mPressedRegion = mRegionViews[regionId];
                            invalidate();
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Releasing or cancelling a touch starts the 15 second wait before auto-pan
                    // resumes.
                    resetAutoPan();

                    if (mPressedRegion != null) {
                        mPressedRegion = null;
                        invalidate();
                    }
                }
            }
        });

        // One pulse grows the dot from 10 to 15 and back to 10 over 300 ms; each update redraws
        // the view.
        mLocationDotAnimator = ValueAnimator.ofFloat(10, 15, 10).setDuration(300);
        mLocationDotAnimator.addUpdateListener(animation -> {
            mLocationDotRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public Rect getDrawableBounds() {
        // Null until setFloor has loaded an image.
        return mFloorMap != null ? mFloorMap.getBounds() : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fits the image inside the padded view, keeping its aspect ratio, and centers it.
        // Example: a 1000x800 view with a 2000x1000 image and no padding gives scales 0.5 and 0.8,
        // so fitScale is 0.5, the image becomes 1000x500, left 0 and top 150.
        int drawableWidth = mFloorMap.getIntrinsicWidth();
        int drawableHeight = mFloorMap.getIntrinsicHeight();

        int viewWidth = right - left;
        int viewHeight = bottom - top;

        float widthFitScale = (viewWidth - getPaddingLeft() - getPaddingRight()) / (float) drawableWidth;
        float heightFitScale = (viewHeight - getPaddingTop() - getPaddingBottom()) / ((float) drawableHeight);
        float fitScale = Math.min(widthFitScale, heightFitScale);
        int newWidth = (int) (drawableWidth * fitScale);
        int newHeight = (int) (drawableHeight * fitScale);
        int drawableLeft = (viewWidth - newWidth) / 2;
        int drawableTop = (viewHeight - newHeight) / 2;
        mFloorMap.setBounds(drawableLeft, drawableTop, drawableLeft + newWidth, drawableTop + newHeight);

        // The image spans the floor plus its margins on both sides. Example: width 40 with left
        // and right offsets 5 each is 50 units; 1000 px / 50 = 20 px per unit, and mOffsetX = 0 +
        // 20 * 5 = 100.
        mWidthPPM = (float) (newWidth / (mFloor.getWidth() + mFloor.getOffsetLeft() + mFloor.getOffsetRight()));
        mHeightPPM = (float) (newHeight / (mFloor.getHeight() + mFloor.getOffsetTop() + mFloor.getOffsetBottom()));
        mOffsetX = (float) (drawableLeft + mWidthPPM * mFloor.getOffsetLeft());
        mOffsetY = (float) (drawableTop + mHeightPPM * mFloor.getOffsetTop());

        // Region rectangles and outlines must be rescaled whenever the per-unit scales change.
        for (RegionView regionView : mRegionViews) {
            regionView.onLayout(mWidthPPM, mHeightPPM);
        }

        // Scales are reset on the first layout, or later if the attacher's minimum scale has moved
        // away from 1.
        if (mFirstLayout || mMapAttacher.getMinScale() != 1) {
            mFirstLayout = false;
            mMapAttacher.setScales(1f, 1.5f, 2f);
            mMapAttacher.update();
        }
    }

    /**
     * Draws the path twice, a wider white stroke under a narrower coloured one, giving the line a
     * white edge; with density 2 that is 6 px under 4 px, leaving 1 px of white on each side.
     */
    private void drawWayFindingPath(final Canvas canvas, final int color) {
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        canvas.drawPath(mWayFindingPath, mPaint);

        mPaint.setColor(color);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawPath(mWayFindingPath, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas state is saved so the matrix and translation below do not leak into later
        // drawing.
        int save = canvas.save();

        canvas.concat(mImageMatrix);
        mFloorMap.draw(canvas);

        // Translating to the floor origin lets every overlay use plain floor units times the
        // per-unit scales.
        canvas.translate(mOffsetX, mOffsetY);

        for (RegionView region : mRegionViews) {
            // The pressed region is drawn with its active image.
            region.drawRegion(canvas, mPressedRegion == region);
        }

        if (mWayFinding != null && !mWayFinding.isEmpty()) {
            mWayFindingPath.reset();
            // drawWayFindingPath changes the stroke width, so the original is kept and restored
            // before the target dot is drawn.
            float currentStrokeWidth = mPaint.getStrokeWidth();
            mPaint.setStyle(Paint.Style.STROKE);

            // The first node is treated as the route's target: a blue segment joins the user's
            // position to it, then the orange line runs through all nodes in iteration order.
            WayNode target = mWayFinding.iterator().next();

            if (isLocationAvailable()) {
                mWayFindingPath.moveTo(mCurrentX * mWidthPPM, mCurrentY * mHeightPPM);
                mWayFindingPath.lineTo(target.point.x * mWidthPPM, target.point.y * mHeightPPM);

                drawWayFindingPath(canvas, 0xFF007FFF);

                mWayFindingPath.reset();
            }

            boolean first = true;
            for (WayNode node : mWayFinding) {
                if (first) {
                    mWayFindingPath.moveTo(node.point.x * mWidthPPM, node.point.y * mHeightPPM);
                    first = false;
                } else {
                    mWayFindingPath.lineTo(node.point.x * mWidthPPM, node.point.y * mHeightPPM);
                }
            }

            drawWayFindingPath(canvas, 0xFFFF8000);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(currentStrokeWidth);
            // The target dot is filled in the orange left on mPaint by the last drawWayFindingPath
            // call.
            canvas.drawCircle(target.point.x * mWidthPPM, target.point.y * mHeightPPM,
                    mLocationDotRadius, mPaint);
        }

        // Debug overlay: green outlines of each activation area, and each beacon as a yellow dot
        // if used or blue otherwise, with its filtered distance to two decimals and its major
        // value below it.
        if (BaseBeaconManager.sDebugBeacons) {
            mPaint.setColor(Color.GREEN);
            mPaint.setStyle(Paint.Style.STROKE);
            for (RegionView region : mRegionViews) {
                canvas.drawPath(region.getPath(), mPaint);
            }

            mPaint.setStyle(Paint.Style.FILL);
            for (GuideBeacon beacon : mFloor.getBeacons()) {
                mPaint.setColor(beacon.isUsed() ? Color.YELLOW : Color.BLUE);
                float cx = (float) (beacon.getPositionX() * mWidthPPM);
                float cy = (float) (beacon.getPositionY() * mHeightPPM);
                canvas.drawCircle(cx, cy, 10, mPaint);
                String distanceString = String.format(Locale.US, "%.2f", BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor()).getDistance());
                // ascent is negative, so subtracting it places the text baseline one text height
                // plus 10 px below the beacon centre; the second line is one more text height
                // lower.
                float dy = cy + (-mDistancePaint.ascent() + 10);
                canvas.drawText(distanceString, cx, dy, mDistancePaint);
                canvas.drawText(String.valueOf(beacon.getMajor()), cx, dy + -mDistancePaint.ascent(), mDistancePaint);
            }
        }

        // Drawn last so the location dot sits above regions, route and debug marks.
        if (isLocationAvailable()) {
            mPaint.setColor(Color.CYAN);
            canvas.drawCircle(mCurrentX * mWidthPPM, mCurrentY * mHeightPPM, mLocationDotRadius, mPaint);
        }

        canvas.translate(-mOffsetX, -mOffsetY);
        canvas.restoreToCount(save);
    }

    /**
     * Inverts the drawing transform: fractions of the image become pixels in the drawable bounds,
     * minus the floor origin, divided by the per-unit scales. Example: 0.5 of bounds with left 0
     * and width 1000 gives 500, minus 100 gives 400, divided by 20 gives 20 units. Regions are
     * tested in index order and the first hit wins; -1 means none.
     */
    private int findPressedRegion(float xPercent, float yPercent) {
        float x;
        float y;

        Rect bounds = getDrawableBounds();
        if (bounds == null) {
            // Without an image the whole view size is used instead of the drawable bounds.
            x = xPercent * getWidth();
            y = yPercent * getHeight();
        } else {
            x = xPercent * bounds.width() + bounds.left;
            y = yPercent * bounds.height() + bounds.top;
        }
        x -= mOffsetX;
        y -= mOffsetY;

        x /= mWidthPPM;
        y /= mHeightPPM;

        for (int i = 0; i < mRegionViews.length; i++) {
            if (mRegionViews[i].isTouchInRegion(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tap position arrives as fractions of the image, the form findPressedRegion expects; the
     * highlight is cleared whether or not a region was hit.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        int id = findPressedRegion(x, y);
        mPressedRegion = null;
        clickRegion(id);
        invalidate();
    }

    /**
     * Returns false for an invalid id such as -1 and true after handling a valid one, which
     * doubles as the result of the accessibility click action. If that region holds accessibility
     * focus, a click event is announced and, on API 16 and later, focus clearing is reported.
     */
    private boolean clickRegion(int id) {
        if (id < 0 || id >= mRegionViews.length)
            return false;

        if (mTouchHelper.getAccessibilityFocusedVirtualViewId() == id) {
            mTouchHelper.invalidateVirtualView(id);
            mTouchHelper.sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_CLICKED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTouchHelper.sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            }
        }

        if (mRegionClickListener != null) {
            mRegionClickListener.onRegionClicked(id);
        }
        return true;
    }

    @Override
    public void onDrag(View view, float dx, float dy) {
        if (mPressedRegion != null) {
            mPressedRegion = null;
            invalidate();
        }
    }

    /**
     * A position counts only when the floor allows showing it and both coordinates lie inside the
     * floor, edges included.
     */
    private boolean isLocationAvailable() {
        return mFloor != null
                && mFloor.showUserLocation()
                && mCurrentX >= 0 && mCurrentX <= mFloor.getWidth()
                && mCurrentY >= 0 && mCurrentY <= mFloor.getHeight();
    }

    @Override
    protected boolean dispatchHoverEvent(final MotionEvent event) {
        // Hover, key and focus events go to the helper first so explore-by-touch and keyboard
        // navigation reach the virtual region views.
        return mTouchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        return mTouchHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        mTouchHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * The matrix is copied, not kept. The focused virtual view is invalidated so its on-screen
     * bounds are recomputed under the new transform.
     */
    void setImageMatrix(Matrix matrix) {
        mImageMatrix.set(matrix);

        invalidate();

        int focused = mTouchHelper.getAccessibilityFocusedVirtualViewId();
        if (focused != ExploreByTouchHelper.INVALID_ID) {
            mTouchHelper.invalidateVirtualView(focused);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMapAttacher.cleanup();
        // Ending the animator stops further redraw callbacks once the view leaves the window.
        mLocationDotAnimator.end();
    }

    private class CustomViewTouchHelper extends ExploreByTouchHelper {

        private final RectF mTempRectF = new RectF();
        private final Rect mTempRect = new Rect();

        public CustomViewTouchHelper(View host) {
            super(host);
        }

        @Override
        protected int getVirtualViewAt(final float x, final float y) {
            RectF bounds = mMapAttacher.getDisplayRect();
            if (bounds == null || !bounds.contains(x, y)) {
                return ExploreByTouchHelper.INVALID_ID;
            }

            float xPercent = x - bounds.left;
            xPercent /= bounds.width();
            float yPercent = y - bounds.top;
            yPercent /= bounds.height();
            int id = findPressedRegion(xPercent, yPercent);

            return id == -1 ? ExploreByTouchHelper.HOST_ID : id;
        }

        @Override
        protected void onPopulateNodeForHost(final AccessibilityNodeInfoCompat node) {
            super.onPopulateNodeForHost(node);

            if (mFloor != null) {
                node.setText("Floor Map of " + mFloor.getTitle());
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            }
        }

        @Override
        protected void onPopulateEventForHost(final AccessibilityEvent event) {
            super.onPopulateEventForHost(event);

            if (mFloor != null) {
                event.getText().add("Floor Map of " + mFloor.getTitle());
            }
        }

        @Override
        protected void getVisibleVirtualViews(final List<Integer> virtualViewIds) {
            for (int i = 0, size = mRegionViews.length; i < size; i++) {
                virtualViewIds.add(i);
            }
        }

        @Override
        protected void onPopulateEventForVirtualView(final int virtualViewId, final AccessibilityEvent event) {
            if (virtualViewId < 0 || virtualViewId >= mRegionViews.length) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }
            event.getText().add(mRegionViews[virtualViewId].mRegion.getTitle());
        }

        @Override
        protected void onPopulateNodeForVirtualView(final int virtualViewId, final AccessibilityNodeInfoCompat node) {
            if (virtualViewId < 0 || virtualViewId >= mRegionViews.length) {
                throw new IllegalArgumentException("Invalid virtual view id");
            }

            // Chooses the same area that drawRegion uses for an unpressed region, so the reported
            // bounds match what is drawn.
            RegionView regionView = mRegionViews[virtualViewId];
            String title = regionView.mRegion.getTitle();
            node.setText(title == null ? "" : title);

            RectF area;
            if (regionView.mActive) {
                area = regionView.mActiveArea;
            } else if (regionView.mRegion.isCompleted() && regionView.mCompletedBitmap != null) {
                area = regionView.mCompletedArea;
            } else {
                area = regionView.mInactiveArea;
            }

            // The area is in floor-origin pixels; it is shifted by the origin, mapped through the
            // image matrix, and truncated to integers for the node bounds.
            mTempRectF.set(area);
            mTempRectF.offset(mOffsetX, mOffsetY);

            mImageMatrix.mapRect(mTempRectF);

            mTempRect.set((int) mTempRectF.left, (int) mTempRectF.top, (int) mTempRectF.right, (int) mTempRectF.bottom);

            node.setBoundsInParent(mTempRect);

            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            node.setCheckable(false);
        }

        @Override
        protected boolean onPerformActionForVirtualView(final int virtualViewId, final int action, final Bundle arguments) {
            // Only the click action is handled; anything else is left unperformed.
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) {
                return false;
            }

            return clickRegion(virtualViewId);
        }
    }

    /**
     * Holds one region's three decoded images and their areas scaled to pixels relative to the
     * floor origin, and chooses among them by active, pressed and completed state.
     */
    static class RegionView {

        private IndoorRegion mRegion;
        private Bitmap mActiveBitmap;
        private Bitmap mInactiveBitmap;
        private Bitmap mCompletedBitmap;
        private boolean mActive;
        private RectF mActiveArea = new RectF();
        private RectF mInactiveArea = new RectF();
        private RectF mCompletedArea = new RectF();
        private Path mActivation = new Path();
        private Paint mPaint = new Paint();

        RegionView(IndoorRegion region) {
            mRegion = region;

            mActiveBitmap = mRegion.getActiveImageFile() != null
                    ? BitmapFactory.decodeFile(mRegion.getActiveImageFile().getAbsolutePath())
                    : null;
            mInactiveBitmap = mRegion.getInactiveImageFile() != null
                    ? BitmapFactory.decodeFile(mRegion.getInactiveImageFile().getAbsolutePath())
                    : null;
            // Without a completed image the inactive image is used instead.
            mCompletedBitmap = mRegion.getCompletedImageFile() != null
                    ? BitmapFactory.decodeFile(mRegion.getCompletedImageFile().getAbsolutePath())
                    : mInactiveBitmap;

            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
        }

        void setActive(boolean active) {
            mActive = active;
        }

        /**
         * Pressed or active regions use the active image; otherwise completed regions use the
         * completed image and area, and the rest use the inactive ones. A null bitmap draws
         * nothing, and the whole bitmap is stretched into the area.
         */
        void drawRegion(Canvas canvas, boolean pressed) {
            Bitmap bitmap;
            RectF area;

            if (!pressed && !mActive) {
                if (mRegion.isCompleted()) {
                    if (mCompletedBitmap != null) {
                        bitmap = mCompletedBitmap;
                        area = mCompletedArea;
                    } else {
                        bitmap = mInactiveBitmap;
                        area = mInactiveArea;
                    }
                } else {
                    bitmap = mInactiveBitmap;
                    area = mInactiveArea;
                }
            } else {
                bitmap = mActiveBitmap;
                area = mActiveArea;
            }

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, area, null);
            }
        }

        Path getPath() {
            return mActivation;
        }

        /**
         * Hit test in floor units against the unscaled model areas, using the same state choice as
         * drawing but without the pressed case. Inside the rectangle, the matching bitmap pixel
         * must be non-transparent; example: left 10, width 20, x 15 on a 200 px wide bitmap reads
         * pixel 50. Without a bitmap the whole rectangle counts.
         */
        boolean isTouchInRegion(float x, float y) {
            Bitmap bitmap;
            RectF bounds;

            if (mActive) {
                bitmap = mActiveBitmap;
                bounds = mRegion.getActiveArea();
            } else if (mRegion.isCompleted()) {
                if (mCompletedBitmap != null) {
                    bitmap = mCompletedBitmap;
                    bounds = mRegion.getCompletedArea();
                } else {
                    bitmap = mInactiveBitmap;
                    bounds = mRegion.getInactiveArea();
                }
            } else {
                bitmap = mInactiveBitmap;
                bounds = mRegion.getInactiveArea();
            }

            // RectF.contains excludes the right and bottom edges, which keeps the computed pixel
            // index below the bitmap size.
            if (bounds == null || !bounds.contains(x, y)) {
                return false;
            }

            if (bitmap != null) {
                int pixelX = (int) (((x - bounds.left) / bounds.width()) * bitmap.getWidth());
                int pixelY = (int) (((y - bounds.top) / bounds.height()) * bitmap.getHeight());
                return Color.alpha(bitmap.getPixel(pixelX, pixelY)) != 0;
            }
            return true;
        }

        /**
         * Converts the model areas from floor units to pixels; must be called again whenever the
         * scales change.
         */
        void onLayout(float widthPPM, float heightPPM) {
            scaleRectF(mActiveArea, mRegion.getActiveArea(), widthPPM, heightPPM);
            scaleRectF(mInactiveArea, mRegion.getInactiveArea(), widthPPM, heightPPM);
            scaleRectF(mCompletedArea, mRegion.getCompletedArea(), widthPPM, heightPPM);
            createPathFromBounds(mActivation, mRegion.getActivationArea(), widthPPM, heightPPM);
        }

        private void scaleRectF(RectF target, RectF source, float scaleX, float scaleY) {
            target.set(source.left * scaleX, source.top * scaleY,
                    source.right * scaleX, source.bottom * scaleY);
        }

        /**
         * A null bounds leaves the previous path unchanged. Otherwise the first point starts the
         * outline, each later point adds a line, and the shape is closed back to the start.
         */
        private void createPathFromBounds(Path target, IndoorRegion.RegionBounds bounds, float scaleX, float scaleY) {
            if (bounds == null) {
                return;
            }
            target.reset();
            for (Point point : bounds.getPoints()) {
                if (target.isEmpty()) {
                    target.moveTo(point.x * scaleX, point.y * scaleY);
                } else {
                    target.lineTo(point.x * scaleX, point.y * scaleY);
                }
            }
            target.close();
        }
    }
}
