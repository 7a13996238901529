/*
 * Draws progress as a small ring centred in the drawable's bounds, in place of the flat bar of its
 * parent class. Each level change stores the level and triggers a redraw. The draw pass paints a
 * full circle in the background colour, then an arc in the foreground colour sized to the stored
 * level.
 */
package com.cynovik.guide.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.facebook.drawee.drawable.ProgressBarDrawable;

public class CircleProgressBarDrawable extends ProgressBarDrawable
{
	private final int MAX_LEVEL = 10000;
	private int mLevel = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	@Override
	protected boolean onLevelChange(int level)
	{
		mLevel = level;
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(@NonNull final Canvas canvas)
	{
		// When hide-when-zero is set and the level is 0, nothing is drawn, not even the background
		// ring.
		if (getHideWhenZero() && mLevel == 0) return;

		drawBar(canvas, MAX_LEVEL, getBackgroundColor());
		drawBar(canvas, mLevel, getColor());
	}

	private void drawBar(@NonNull final Canvas canvas, final int level, @ColorInt final int color)
	{
		Rect bounds = getBounds();
		// The ring is 10% of the smaller side: bounds of 200x300 give width 20, radius 10, and a
		// stroke of max(4, 4) = 4.
		float width = Math.min(bounds.width(), bounds.height()) * 0.1f;
		float radius = width / 2f;
		RectF oval = new RectF(bounds.centerX() - radius, bounds.centerY() - radius,
			bounds.centerX() + radius, bounds.centerY() + radius);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(4, width / 5));

		// map the level (0..MAX_LEVEL) to a sweep angle in degrees
		if (level != 0)
			canvas.drawArc(oval, 0, level * 360 / MAX_LEVEL, false, mPaint);
	}
}
