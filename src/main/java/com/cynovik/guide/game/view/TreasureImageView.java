/*
 * Displays an image through a custom matrix. A drawable wider than the view's content width is
 * scaled down to that width, keeping its aspect ratio, and centered vertically; a narrower one is
 * drawn at its intrinsic size. The matrix is rebuilt on each frame change and layout pass.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TreasureImageView extends AppCompatImageView {

	public TreasureImageView(Context context) {
		super(context);
		init();
	}

	public TreasureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TreasureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		recomputeImgMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		recomputeImgMatrix();
		return super.setFrame(l, t, r, b);
	}

	private void init() {
		// MATRIX scale type makes the view apply the matrix built in recomputeImgMatrix.
		setScaleType(ScaleType.MATRIX);
	}

	private void recomputeImgMatrix() {
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		Matrix matrix = new Matrix();

		int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
		final float dheight = drawable.getIntrinsicHeight();
		final float dwidth = drawable.getIntrinsicWidth();
		final int actualWidth=vwidth;
		// Example: a 400x200 drawable in a 200x300 content area scales by 0.5 to 200x100 and spans
		// y 100 to 200. Otherwise the identity matrix is kept.
		if (dwidth > actualWidth) {
			float scaleSize = (float)actualWidth/dwidth;
			float heightReal=dheight*scaleSize;
			matrix.setRectToRect(new RectF(0, 0, dwidth, dheight), new RectF(0, (vheight-heightReal)/2, actualWidth,(vheight+heightReal)/2), Matrix.ScaleToFit.FILL);
		}

		setImageMatrix(matrix);
	}
}
