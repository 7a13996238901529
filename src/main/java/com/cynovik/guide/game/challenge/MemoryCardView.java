/*
 * Draws a memory card as a rectangle in the back colour or as its face drawable stretched over the
 * whole view, choosing by the opened flag. While a flip animation runs, onDraw asks
 * ZRotateAnimation whether the midpoint is passed and then draws the opposite side, so the visible
 * side changes while the card is edge-on.
 */
package com.cynovik.guide.game.challenge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

import com.cynovik.guide.R;

/**
 * One card of the colour memory game: shows its back while closed and its colour (the
 * foreground) while opened. During a flip it shows the face it turns to from the midpoint on.
 */
public class MemoryCardView extends View {
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mFace;
    private boolean mOpened = false;

    public MemoryCardView(Context context) {
        super(context);
        mBackPaint.setColor(ContextCompat.getColor(context, R.color.memory_card_back));
    }

    public void setForeground(int resId) {
        mFace = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void toggle() {
        // Only this call changes the state; an animation alone changes just what onDraw shows.
        mOpened = !mOpened;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Animation animation = getAnimation();
        boolean showFace = mOpened;
        // E.g. an opened card under a running flip draws its face until the midpoint and its back
        // after it; once the animation has ended the state alone decides again.
        if (animation != null && animation.hasStarted() && !animation.hasEnded()
                && ZRotateAnimation.isPastHalf(animation)) {
            showFace = !showFace;
        }
        // An opened card without a face drawable still shows its back.
        if (showFace && mFace != null) {
            // Bounds are set on each draw so the face follows size changes of the view.
            mFace.setBounds(0, 0, getWidth(), getHeight());
            mFace.draw(canvas);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mBackPaint);
        }
    }

    @Override
    public String toString() {
        return "MemoryCardView{tag=" + getTag() + ", opened=" + mOpened + "}";
    }
}
