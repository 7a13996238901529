/*
 * Drawable that shows a score as a row of coin bitmaps, each shifted right by the coin_offset
 * dimension so that neighbours overlap when the offset is smaller than the coin width.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.cynovik.guide.R;

public class ImageScore extends Drawable {
    private Bitmap mCoin;
    private int mScore = 0;
    private int mOffset = 0;

    private Paint mPaint = new Paint();

    public ImageScore(Context context, int score) {
        mCoin = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_reward);
        mOffset = context.getResources().getDimensionPixelOffset(R.dimen.coin_offset);
        mScore = score;
        mPaint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicWidth() {
        // E.g. 40 px coins, score 3, offset 10: 40 + 20 = 60. A score of 0 gives the coin width minus mOffset.
        return mCoin.getWidth() + mOffset * (mScore - 1);
    }

    @Override
    public int getIntrinsicHeight() {
        return mCoin.getHeight();
    }

    /**
     * Draws mScore coins left to right at x = 0, mOffset, 2·mOffset and so on. For example, score
     * 3 with offset 10 puts coins at 0, 10 and 20, while a score of 0 or less draws nothing.
     */
    @Override
    public void draw(Canvas canvas) {
        int x = 0;
        for(int i = 0; i < mScore; i++) {
            canvas.drawBitmap(mCoin, x, 0, mPaint);
            x += mOffset;
        }
    }

    /**
     * Alpha and the color filter go through the single shared paint, so they apply to every coin
     * on the next draw.
     */
    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Reports translucent whatever the alpha or the bitmap content.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
