package com.cynovik.guide.game.challenge;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

/**
 * Turns a card over about its vertical axis: edge-on at the midpoint, where the card changes
 * face, then back flat. Carries a tag (the card index) for shared listeners.
 */
public class ZRotateAnimation extends Animation {
    private final Camera mCamera = new Camera();
    private float mCenterX;
    private float mCenterY;
    private Object mTag;
    private boolean mPastHalf;

    public ZRotateAnimation() {
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2f;
        mCenterY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mPastHalf = interpolatedTime >= 0.5f && interpolatedTime < 1f;
        // 0..90 degrees for the first half, then -90..0 so the new face is not mirrored
        float degrees = interpolatedTime < 0.5f ? 180f * interpolatedTime : 180f * interpolatedTime - 180f;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }

    /**
     * True while the flip of the given animation (or of the ZRotateAnimation in a set) is past its
     * midpoint, i.e. the card shows the face it turns to.
     */
    static boolean isPastHalf(Animation animation) {
        if (animation instanceof AnimationSet) {
            for (Animation a : ((AnimationSet) animation).getAnimations()) {
                if (a instanceof ZRotateAnimation) {
                    return ((ZRotateAnimation) a).mPastHalf;
                }
            }
        }
        return animation instanceof ZRotateAnimation && ((ZRotateAnimation) animation).mPastHalf;
    }
}
