/*
 * Lays out three children found by id: a title bar, a main content area and a right panel. In
 * HORIZONTAL mode the title bar spans the top, with main content in the left third and the right
 * panel in the right two thirds below it, and divider lines are drawn between them. In VERTICAL
 * mode they are stacked as title bar, right panel, then main content, which takes the remaining
 * height. The orientation comes from an XML attribute or setOrientation, and all three child ids
 * must be present before measuring.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;

public class RootLayout extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation;
    private Paint mPaint;

    private View mTitleBar;
    private View mRightPanel;
    private View mMainContent;

    public RootLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Index 0 is the orientation attribute of the RootLayout styleable and defaults to
        // HORIZONTAL.
        TypedArray attributes = getResources().obtainAttributes(attrs, R.styleable.RootLayout);
        mOrientation = attributes.getInt(0, HORIZONTAL);
        attributes.recycle();

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.root_layout_split_color, typedValue, true);

        mPaint = new Paint();
        mPaint.setStrokeWidth(1f);
        // The theme attribute may point to a color resource or hold a raw color value; both cases
        // are handled here.
        mPaint.setColor(typedValue.resourceId != 0
                ? getResources().getColor(typedValue.resourceId) : typedValue.data);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitleBar = findViewById(R.id.titlebar);
        mRightPanel = findViewById(R.id.right_panel);
        mMainContent = findViewById(R.id.main_content);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the title bar and, with no height bound, the columns take whatever height they
        // need.
        int mSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (mOrientation == HORIZONTAL) {
            int size, mode;

            mode = MeasureSpec.getMode(widthMeasureSpec);

            switch (mode) {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    break;
                // Horizontal mode needs a bounded width to split, so an unbounded width measures
                // as 0 by 0.
                case MeasureSpec.UNSPECIFIED:
                    setMeasuredDimension(0, 0);
                    return;
                default:
                    return;
            }

            size = MeasureSpec.getSize(widthMeasureSpec);

            // Example: a width of 900 gives 300 to the main content and 600 to the right panel.
            int spec3_1 = MeasureSpec.makeMeasureSpec(size / 3, MeasureSpec.EXACTLY);
            int spec2_3 = MeasureSpec.makeMeasureSpec((size * 2) / 3, MeasureSpec.EXACTLY);
            mTitleBar.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), mSpec);

            mode = MeasureSpec.getMode(heightMeasureSpec);
            if (mode != MeasureSpec.UNSPECIFIED) {
                size = MeasureSpec.getSize(heightMeasureSpec);
                // Both columns share the height left below the title bar: 1600 minus a 100 title
                // gives 1500, passed with the parent's mode.
                size -= mTitleBar.getMeasuredHeight();

                int columnSpec = MeasureSpec.makeMeasureSpec(size, mode);
                mMainContent.measure(spec3_1, columnSpec);
                mRightPanel.measure(spec2_3, columnSpec);
            } else {
                mMainContent.measure(spec3_1, mSpec);
                mRightPanel.measure(spec2_3, mSpec);
            }
            // The height is the title bar plus the taller of the two columns.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTitleBar.getMeasuredHeight() + Math.max(mMainContent.getMeasuredHeight(), mRightPanel.getMeasuredHeight()));
        } else {
            int mode, size;
            mTitleBar.measure(widthMeasureSpec, mSpec);

            mode = MeasureSpec.getMode(heightMeasureSpec);
            size = MeasureSpec.getSize(heightMeasureSpec);
            if (mode != MeasureSpec.UNSPECIFIED) {
                // The right panel may use up to the height under the title bar, and the main
                // content gets what is left in the parent's mode: 1600 minus a 100 title and a 400
                // panel gives 1100.
                mRightPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size - mTitleBar.getMeasuredHeight(), MeasureSpec.AT_MOST));
                mMainContent.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size - mTitleBar.getMeasuredHeight() - mRightPanel.getMeasuredHeight(), mode));
            } else {
                mRightPanel.measure(widthMeasureSpec, mSpec);
                mMainContent.measure(widthMeasureSpec, mSpec);
            }
            // The width is that of the widest child, and the height is all three stacked.
            setMeasuredDimension(Math.max(mTitleBar.getMeasuredWidth(),
                            Math.max(mMainContent.getMeasuredWidth(), mRightPanel.getMeasuredWidth())),
                    mTitleBar.getMeasuredHeight() + mMainContent.getMeasuredHeight() + mRightPanel.getMeasuredHeight()
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int titleHeight = mTitleBar.getMeasuredHeight();

        if (mOrientation == HORIZONTAL) {
            mTitleBar.layout(0, 0, r - l, titleHeight);
            // Uses the same one-third split as onMeasure, so the columns match their measured
            // widths, and both columns stretch to the bottom edge.
            mMainContent.layout(0, titleHeight, (r - l) / 3, b - t);
            mRightPanel.layout((r - l) / 3, titleHeight, r - l, b - t);
        } else {
            mTitleBar.layout(0, 0, r - l, 0 + titleHeight);
            mRightPanel.layout(0, 0 + titleHeight, r - l, 0 + titleHeight + mRightPanel.getMeasuredHeight());
            // The main content fills from below the right panel to the bottom, whatever its
            // measured height.
            mMainContent.layout(0, 0 + titleHeight + mRightPanel.getMeasuredHeight(), r - l, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The lines are drawn after the children so that they appear on top of them.
        super.dispatchDraw(canvas);

        if (mOrientation == HORIZONTAL) {
            // A vertical divider at the main content's right edge and a line along the title bar's
            // bottom; VERTICAL mode draws no dividers.
            canvas.drawLine(mMainContent.getWidth(), 0, mMainContent.getWidth(), getHeight(), mPaint);//Vertical
            canvas.drawLine(0, mTitleBar.getHeight() - 1, mTitleBar.getWidth(), mTitleBar.getHeight(), mPaint);//Horizontal
        }
    }

}
